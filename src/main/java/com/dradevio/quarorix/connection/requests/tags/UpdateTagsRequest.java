/*
 * Applies a tag edit as a deletion pass followed by an addition pass. Both inner requests run
 * synchronously on the current thread with this request's credentials. The inner requests report
 * to this object, whose callbacks do nothing, so their per-tag results go no further.
 */
package com.dradevio.quarorix.connection.requests.tags;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.Tag;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.List;

/**
 * Update tags
 */
public class UpdateTagsRequest extends Request implements Request.RequestListener {

    private UserAuthentication userAuth = getCredentials();
    private DeviceInfoData deviceInfoData;
    private List<Tag> tagsToAdd;
    private List<Tag> tagsToDelete;
    private boolean firstRequestEnded;
    private static final String TAG = "UpdateTagsRequest";


    public UpdateTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagsToAdd, List<Tag> tagsToDelete, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagsToAdd = tagsToAdd;
        this.tagsToDelete = tagsToDelete;

        firstRequestEnded = false;
    }

    @Override
    public void execute() throws Exception {
        // Deletes run first; an UnauthorizedException thrown here propagates out, and the
        // additions are never attempted.
        Request r = new DeleteTagsRequest(deviceInfoData, tagsToDelete, this);
        // Each inner request reads its credentials' JWT to build the device client, so they must
        // be set before execute.
        r.setCredentials(getCredentials());
        r.execute();
        r = new AddTagsRequest(deviceInfoData, tagsToAdd, this);
        r.setCredentials(getCredentials());
        r.execute();
    }

    @Override
    public void onSuccess(Object... params) {
    }

    @Override
    public void onFailure(Object... result) {
    }
}
