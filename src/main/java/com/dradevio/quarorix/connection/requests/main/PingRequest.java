/*
 * Measures latency to a host chosen from stored STOMP endpoint info and sets the service's
 * connection mode from it. The mode becomes false when the three-run ping average is 1500 ms or
 * more, and true otherwise. With no STOMP info in the service's user data, nothing is measured and
 * the mode is left unchanged.
 */
package com.dradevio.quarorix.connection.requests.main;

import android.util.Log;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.quarorix.liblabclient.domain.StompEndPointInfo;

import java.io.IOException;

public class PingRequest extends Request {
    private static final String TAG = PingRequest.class.getSimpleName();
    private RequestService mServiceInstance;
    private StompEndPointInfo stompInfo;


    public PingRequest(RequestService serviceInstance) {
        super(null);
        mServiceInstance = serviceInstance;
    }

    @Override
    public void execute() {
        stompInfo = (StompEndPointInfo) mServiceInstance.getUserData().getSerializable("STOMP_INFO");

        if (stompInfo != null) {
            // Only the first ten characters of the IP string are searched for "cn"; Math.min keeps
            // substring in range for shorter strings.
            String host = stompInfo.getIp().substring(0, Math.min(10, stompInfo.getIp().length())).contains("cn") ? "www.baidu.com" : "www.google.com";
            if (testPing(host) >= 1500) {
                mServiceInstance.setConnectionMode(false);

            } else {
                mServiceInstance.setConnectionMode(true);
            }
        }
    }


    /**
     * Times three whole "ping -c 1" processes, start-up and waiting included, and returns their
     * average in ms: runs of 900, 1200 and 1500 sum to 3600 and give 1200. An IOException or
     * InterruptedException leaves the result at 0, which execute treats as fast and so selects
     * true.
     */
    public long testPing(String host) {
        long finalTime = 0;
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;

        try {
            long time1 = System.currentTimeMillis();
            proc = runtime.exec("/system/bin/ping -c 1 " + host);

            proc.waitFor();
            proc.destroy();

            long time2 = System.currentTimeMillis();
            long total = time2 - time1;

            long time3 = System.currentTimeMillis();
            proc = runtime.exec("/system/bin/ping -c 1 " + host);
            proc.waitFor();
            proc.destroy();

            long time4 = System.currentTimeMillis();
            total += time4 - time3;

            long time5 = System.currentTimeMillis();
            proc = runtime.exec("/system/bin/ping -c 1 " + host);
            proc.waitFor();
            proc.destroy();
            long time6 = System.currentTimeMillis();
            total += time6 - time5;

            finalTime = total / 3;
            Log.e(TAG, "ping moyenne : " + finalTime + " ms");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return finalTime;
    }
}
