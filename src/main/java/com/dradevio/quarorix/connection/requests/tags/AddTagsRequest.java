/*
 * Creates one server interval per tag for a device, one call at a time, and reports to the
 * listener once all tags are done. Each tag the server accepts gets the returned id written back
 * onto it and is collected. A server error on one tag is reported for that tag and the loop moves
 * on. An authorization error stops the whole batch by propagating out of execute.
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
 * Request to add a set of new tags
 */
public class AddTagsRequest extends Request {

    private static final String TAG = "AddTagsRequest";
    private List<Tag> tagList;
    private DeviceInfoData deviceInfoData;
    /**
     * Tags that were created on the server, in input order; this is the list handed to onSuccess.
     */
    private List<Tag> addedTags;
    public static final String NO_TAGS_ADDED = "No tags added.";

    public AddTagsRequest(DeviceInfoData deviceInfoData, List<Tag> tagList, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.tagList = tagList;

        addedTags = new ArrayList<>();
    }

    @Override
    public void execute() throws Exception {

        // An empty input counts as success with an empty list, and no client is built.
        if (tagList.isEmpty()) {
            if (mListener != null) {
                mListener.onSuccess(addedTags);
            }
            return;
        }

        Device uClient = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), getCredentials().getJwt());
        for (Tag tag : tagList) {
            try {
                // setId changes the Tag object held in the caller's list, so created tags carry
                // their server id afterwards.
                tag.setId(uClient.CreateInterval(tag.getStart(), tag.getDuration(), tag.getDescription()).getId());
                addedTags.add(tag);
            } catch (InternalServerErrorException e) {
                Log.e(TAG, "InternalServerErrorException during POST of " + tag);
                e.printStackTrace();
                if (mListener != null) {
                    // This per-tag failure comes on top of the final summary call, so a listener
                    // can see several onFailure calls followed by one onSuccess or onFailure.
                    mListener.onFailure(e, tag);
                }
            } catch (UnauthorizedException e) {
                Log.e(TAG, "Unauthorized to post tag : " + tag);
                throw e;
            }
        }

        // Reaching here with nothing added means every tag hit a server error, so the summary is a
        // failure with a null tag.
        if (addedTags == null || addedTags.size() <= 0) {
            if (mListener != null) {
                mListener.onFailure(new Exception(NO_TAGS_ADDED), null);
            }
        } else {
            if (mListener != null) {
                mListener.onSuccess(addedTags);
            }
        }
    }
}
