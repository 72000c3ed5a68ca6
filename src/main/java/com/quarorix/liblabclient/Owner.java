package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceDataList;
import com.quarorix.liblabclient.misc.Cypher;

public class Owner extends ApiClient {
	public Owner(String uuid) {
		super("owner", uuid);
	}

    public static Owner Build(String uuid, String host, String accessToken) {
        return Build(uuid, host, accessToken, Owner.class);
    }

    public static Owner Build(String uuid, String host) {
        return Build(uuid, host, Owner.class);
    }

    public static Owner Build(String uuid) {
        return Build(uuid, Owner.class);
    }

    public static Owner Build(String uuid, AuthData auth) {
        return Build(uuid,auth,Owner.class);
    }


    /**
	 * Unlink the device
	 * @param userId
	 * @return
	 */
	public Void Release(String userId) {
        // {uuid} here holds the user id, encoded with Cypher.UrlEncodeUTF8, not the device uuid.
        return prepRequest("post", "IdentityLabHost", "release/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(userId)),Void.class);
    }

	/**
	 * Link the device
	 * @param userId
	 * @return
	 */
	public Void Add(String userId) {
        // Same shape as Release, under add/.
        return prepRequest("post", "IdentityLabHost", "add/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(userId)),Void.class);
    }

	/**
	 * Return link information, in format defined by Device
	 * @return
	 */
	public DeviceDataList GetDevice() {
        return prepRequest("get", "IdentityLabHost", "device/", DeviceDataList.class);
    }
}
