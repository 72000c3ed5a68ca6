package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.misc.Cypher;

import java.util.List;

/**
 * getExternalDevices and updateAuthentication do not call prepRequest. They build the full URL
 * themselves from getHost(), sVersion and a user path. The other methods go through prepRequest.
 */
public class ExtDevice extends ApiClient {
    public ExtDevice(String uuid) {
        super("ext_device", uuid);
    }

    public static ExtDevice Build(String uuid, String asUser, String password) {
        return Build(uuid, asUser, password, ExtDevice.class);
    }

    public static ExtDevice Build(String uuid, String jwt) {
        return Build(uuid, jwt, ExtDevice.class);
    }

    public static ExtDevice Build(String uuid) {
        return Build(uuid, ExtDevice.class);
    }

    public static ExtDevice Build(String uuid, AuthData auth) {
        return Build(uuid,auth,ExtDevice.class);
    }

    /**
     * <pre><code>
     *     ExternalDeviceInfo[] res = new LabClient("", "").getExternalDevices("somename");
     * </code></pre>
     * <p>
     * Gets the list of external devices associated with username.
     *
     * @param username name of the user who's list of external devices is to be retrieved.
     * @return the array of ExternalDeviceInfo associated with the specified user.
     */
    public synchronized List<ExternalDeviceInfo> getExternalDevices(String username) {
        // The method and host key are stored on the client before the request is issued. Being
        // synchronized keeps another call on this instance from changing them in between.
        SetMethod("get");
        SetHostLab("ExtdevLabHost");
        // username is concatenated unencoded; for "foo" the path ends in "/user/foo/ext_devices/".
        return GetListRequest(getHost() + "/" + sVersion + "/user/" + username + "/ext_devices/", ExternalDeviceInfo.class);
    }

    /**
     * <code><pre>
     * ExternalDevice ed = new ExternalDevice();
     * ed.vendor = "NEST";
     * ed.username = "foo";
     * new LabClient("", "").addExternalDevice(ed);
     * </pre></code>
     * <p>
     * Adds or updates the provided ExternalDevice
     *
     * @param ed the ExternalDevice to add or update.
     */
    synchronized public void addExternalDevice(ExternalDevice ed) {
        SetBodyJson(ed);
        // The path suffix is empty, so the JSON body goes to whatever base URL prepRequest builds
        // for this client.
        prepRequest("post", "ExtdevLabHost", "", Void.class);
    }

    /**
     * <code><pre>
     * String username = "someUsername";
     * String vendor = "NEST";
     * new LabClient("", "").removeExternalDevice(username, vendor);
     * </pre><code>
     * <p>
     * Removes an ExternalDevice from the specified user associated with the specified vendor.
     *
     * @param username the name of the user containing the device which will be removed.
     * @param vendor   the name of the vendor associated with the device.
     */
    public void removeExternalDevice(String username, String vendor) {
        // The suffix is only a query string, and both values are URL-encoded.
        prepRequest("delete", "ExtdevLabHost", "?username=" + Cypher.UrlEncodeUTF8(username) + "&vendor=" + Cypher.UrlEncodeUTF8(vendor), Void.class);
    }

    /**
     * <code><pre>
     * <p>
     * ExternalDeviceAssociation association = new ExternalDeviceAssociation();
     * <p>
     * // pivot
     * association.remote_uuid = "XPING0";
     * association.remote_action = "pivot";
     * <p>
     * // add
     * association.remote_uuid = "XPING1";
     * association.master_uuid = "XPING0";
     * new LabClient("", "").manageLink(association);
     * </pre></code>
     * <p>
     * Links an ExternalDevice with a device managed by this web-service.
     *
     * @param association the ExternalDeviceAssociation object containing the UUIDs of the devices to be associated.
     */
    synchronized public void manageLink(ExternalDeviceAssociation association) {
        SetBodyJson(association);
        prepRequest("post", "ExtdevLabHost", "manage_link/", Void.class);
    }

    /**
     * <pre><code>
     * ExternalAuthentication auth = new ExternalAuthentication();
     * auth.username = "foo";
     * auth.vendor = "BELKIN";
     * auth.password = "foo";
     *
     * new LabClient("host", "token").updateAuthentication(auth);
     * <p/>
     * <p/>
     * </code></pre>
     * <p>
     * Updates the credentials with an external vendor for a specified user.
     *
     * @param auth the ExternalAuthentication containing the user, vendor, and the associated credentials to update.
     */
    synchronized public void updateAuthentication(ExternalAuthentication auth) {
        SetBodyJson(auth);
        // Same manual URL construction as getExternalDevices, here with a JSON body; auth.username
        // goes in unencoded.
        SetMethod("post");
        SetHostLab("ExtdevLabHost");
        GetObjectRequest(getHost() + "/" + sVersion + "/user/" + auth.username + "/ext_devices/authentication/", Void.class);
    }
}
