/*
 * Runs a repeating connectivity check. Each run asks ConnectivityManager whether any network is in
 * the CONNECTED state and calls onSuccess with no arguments on the first match; otherwise it calls
 * onFailure. Re-queueing every interval ms is inherited from DataStream, so the listener hears
 * about every run, not only about changes.
 */
package com.dradevio.quarorix.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class TestNetworkConnectionStream extends DataStream {

    private static final String TAG = "TestNetworkConnectionStream";
    private Context context;

    public TestNetworkConnectionStream(Context context, long interval, RequestListener listener) {
        super(interval, listener);
        this.context = context;
    }

    @Override
    public void execute() throws Exception {

        ConnectivityManager myNet = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 21+ enumerates Network objects; older versions use the deprecated NetworkInfo list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Network[] networks = myNet.getAllNetworks();
            for (Network net : networks) {
                // Stops at the first connected network. With none connected, or with an empty
                // array, the loop ends and onFailure runs below.
                if (myNet.getNetworkInfo(net).getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                    return;
                }

            }
        } else {
            if(myNet != null) {
                NetworkInfo[] networks = myNet.getAllNetworkInfo();
                if(networks != null) {
                    for (NetworkInfo network : networks) {
                        if (network.getState() == NetworkInfo.State.CONNECTED) {
                            if (mListener != null) {
                                mListener.onSuccess();
                            }
                            return;
                        }
                    }
                }
            }
        }

        // Reached when no network is connected, or, on older versions, when the manager or its
        // list is null.
        if (mListener != null) {
            mListener.onFailure();
        }
    }
}
