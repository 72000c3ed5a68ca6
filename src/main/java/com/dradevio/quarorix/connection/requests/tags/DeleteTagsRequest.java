/*
 * Deletes a device's intervals one tag at a time by tag id and reports to the listener once all
 * tags are done. A server error on one tag is reported for that tag and the loop continues. An
 * authorization error aborts the batch by propagating out of execute. The final call gives either
 * the deleted tags or a failure carrying NO_TAGS_DELETED.
 */
package com.dradevio.quarorix.connection.requests.tags;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.Tag;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to delete a set of tags
 */
public class DeleteTagsRequest extends Request {

    private static final String TAG = "DeleteTagsRequest";
    private List<Tag> tagList;
    private DeviceInfoData deviceInfoData;
    private List<Tag> deletedTags;
    public static final String NO_TAGS_DELETED = "No tags deleted.";

    public DeleteTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagList, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagList = tagList;

        deletedTags = new ArrayList<>();
    }

    @Override
    public void execute() throws Exception {

        // An empty input is reported as success with an empty list, without building a client.
        if (tagList.isEmpty()) {
            if (mListener != null) {
                mListener.onSuccess(deletedTags);
            }
            return;
        }

        Device uClient = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), getCredentials().getJwt());
        for (Tag tag : tagList) {
            try {

                // Uses the id held on the tag, so tags must already carry their server id, as set
                // when they were added or loaded.
                uClient.DeleteInterval(tag.getId());
                deletedTags.add(tag);
            } catch (InternalServerErrorException e) {
                Log.e(TAG, "InternalServerErrorException during DELETE of " + tag);
                e.printStackTrace();
                if (mListener != null) {
                    // The listener may get several per-tag failures before the single summary call
                    // below.
                    mListener.onFailure(e, tag);
                }

            } catch (UnauthorizedException e) {
                Log.e(TAG, "Unauthorized to delete tag : " + tag);
                throw e;
            }
        }

        // Only true when every tag failed with a server error; the summary failure then carries a
        // null tag.
        if (deletedTags == null || deletedTags.size() <= 0) {
            if (mListener != null) {
                mListener.onFailure(new Exception(NO_TAGS_DELETED), null);
            }
        } else {
            if (mListener != null) {
                mListener.onSuccess(deletedTags);
            }
        }
    }
}
