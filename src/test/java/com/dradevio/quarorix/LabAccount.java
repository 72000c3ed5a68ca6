package com.dradevio.quarorix;

import android.content.Context;

import com.dradevio.quarorix.helpers.Preferences;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.UserCreate;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.DeviceStandIn;

/**
 * An account on the lab stand-in, made with the lab calls that the app's sign-up makes, and the
 * devices linked to it as the app's set-up links them.
 */
public final class LabAccount {

    public final String email;
    public final String password;
    public final int id;

    private LabAccount(String email, String password, int id) {
        this.email = email;
        this.password = password;
        this.id = id;
    }

    /** An account; with consent, it has the two GDPR consent attributes that the app checks. */
    public static LabAccount create(String email, String password, boolean consent) {
        User client = new User(email);
        client.SetEnvironment(Environment.PROD);
        UserCreate body = new UserCreate();
        body.setPassword(password);
        int id = client.Create(body, "en_US").getId();
        if (consent) {
            List<Attribute> attributes = client.GetUserAttributes();
            attributes.add(new Attribute(id, null, "user", "consent_privacy_policy_granted", "true", "true"));
            attributes.add(new Attribute(id, null, "user", "consent_above_13_granted", "true", "true"));
            client.SetUserAttributes(attributes);
        }
        return new LabAccount(email, password, id);
    }

    /** A device provisioned on the stand-in, linked to this account and given a name. */
    public DeviceStandIn device(String uuid, String mac, String name) {
        DeviceStandIn device = new DeviceStandIn(uuid, mac);
        Owner owner = Owner.Build(email, email, password);
        owner.SetEnvironment(Environment.PROD);
        owner.Add(uuid);
        Device client = Device.Build(uuid, email, password);
        client.SetEnvironment(Environment.PROD);
        DeviceInfoData info = client.GetInfo();
        info.setName(name);
        client.SetInfo(info);
        return device;
    }

    /** The credentials as a past log-in left them, so that the app logs in by itself. */
    public LabAccount storeLogin() {
        Context app = RuntimeEnvironment.getApplication();
        Preferences.setPreference(app, Preferences.USERNAME, email);
        Preferences.setPreference(app, Preferences.PASSWORD, password);
        return this;
    }
}
