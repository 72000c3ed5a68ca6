package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceDataList;
import com.quarorix.liblabclient.misc.Cypher;

public class Owner extends ApiClient {
	public Owner(String username) {
		super("owner", username);
	}

    public static Owner Build(String username, String asUser, String password) {
        return Build(username, asUser, password, Owner.class);
    }

    public static Owner Build(String username, String jwt) {
        return Build(username, jwt, Owner.class);
    }

    public static Owner Build(String username) {
        return Build(username, Owner.class);
    }

    public static Owner Build(String username, AuthData auth) {
        return Build(username,auth,Owner.class);
    }


    /**
	 * Unlink the device
	 * @param uuid
	 * @return
	 */
	public Void Release(String uuid) {
        // {uuid} holds the device uuid, encoded with Cypher.UrlEncodeUTF8.
        return prepRequest("post", "IdentityLabHost", "release/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(uuid)),Void.class);
    }

	/**
	 * Link the device
	 * @param uuid
	 * @return
	 */
	public Void Add(String uuid) {
        // Same shape as Release, under add/.
        return prepRequest("post", "IdentityLabHost", "add/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(uuid)),Void.class);
    }

	/**
	 * Return link information, in format defined by Device
	 * @return
	 */
	public DeviceDataList GetDevice() {
        return prepRequest("get", "IdentityLabHost", "device/", DeviceDataList.class);
    }
}
