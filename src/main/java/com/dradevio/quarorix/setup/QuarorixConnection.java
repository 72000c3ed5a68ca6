package com.dradevio.quarorix.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dradevio.quarorix.model.ActiveQuarorix;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;

import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Manage connection to a Quarorix
 */
public class QuarorixConnection {

    /**
     * Sends Wi-Fi credentials through SmartLinkManipulator and reports the discovered device or a
     * timeout to the Receiver.
     */
    private final static String TAG = "QuarorixConnection";
    private static BroadcastReceiver wifiBroadcastReceiver;
    Receiver receiver;
    boolean isConnecting = false;
    boolean isIpconfig = false;

    SmartLinkManipulator smartLinkManipulator;
    Context context;

    /**
     * Bound to the thread that constructs this object, so the callback bodies below run on that
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            }
        }

    };

    SmartLinkManipulator.ConnectCallBack callback = new SmartLinkManipulator.ConnectCallBack() {

        // The connecting flag is always cleared. After switchToAPMode, the timeout is not passed
        // to the receiver.
        public void onConnectTimeOut() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    isConnecting = false;
                    if (!isIpconfig) {
                        receiver.timeout();
                    }
                }
            });
        }

        public void onConnect(final ModuleInfo moduleinfo) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "Discover device :  " + moduleinfo.getMid() + ", mac : " + moduleinfo.getMac() +
                            ", IP :" + moduleinfo.getModuleIP());
                    // getMac() must hold "mac;uuid", otherwise index 1 throws. For example,
                    // "AA:01;42" gives mac "AA:01" and uuid "42".
                    String mac = moduleinfo.getMac().split(";")[0];
                    String uuid = moduleinfo.getMac().split(";")[1];
                    // With no active Quarorix, the uuid is stored as temporary. The receiver is
                    // called in both cases.
                    if (ActiveQuarorix.getInstance() != null) {
                        ActiveQuarorix.getInstance().setMac(mac);
                        ActiveQuarorix.getInstance().setIpAddress(moduleinfo.getModuleIP());
                        ActiveQuarorix.getInstance().setUuid(uuid);
                    } else {
                        ActiveQuarorix.setTmpUuid(uuid);
                    }
                    receiver.onConnectionOK(mac, uuid);
                }
            });
        }

        // Only clears the connecting flag; the receiver is not called from here.
        public void onConnectOk() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d("com.dradevio.EBUG", "on connection ok");
                    isConnecting = false;
                }
            });

        }
    };

    public QuarorixConnection(Context context, Receiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }


    /**
     * Acts as a toggle: calling it while connecting stops the connection instead. The stop branch
     * relies on smartLinkManipulator having been set by an earlier start.
     */
    public void initConnection(String ssid, String psw) {

        if (!isConnecting) {
            isConnecting = true;
            Log.d("com.dradevio.EBUG", "isConnected");
            smartLinkManipulator = SmartLinkManipulator.getInstence();
            // psw must be non-null; surrounding whitespace is dropped before sending.
            psw = psw.trim();

            handler.sendEmptyMessage(1);

            try {

                // Failures here are only logged, and Startconnection still runs.
                smartLinkManipulator.setConnection(ssid, psw, context);

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            smartLinkManipulator.Startconnection(callback);
            Log.d("com.dradevio.EBUG", "start");
        } else {
            smartLinkManipulator.StopConnection();
            handler.sendEmptyMessage(2);
            isConnecting = false;
        }
    }

    /**
     * Same toggle as initConnection, but it targets the fixed SSID "quarorix-config" and sets
     * isIpconfig. Nothing in this class clears it, so later timeouts on this instance go
     * unreported.
     */
    public void switchToAPMode() {
        if (!isConnecting) {
            isConnecting = true;
            isIpconfig = true;
            smartLinkManipulator = SmartLinkManipulator.getInstence();

            handler.sendEmptyMessage(1);

            try {
                smartLinkManipulator.setConnection("quarorix-config", "", context);

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            smartLinkManipulator.Startconnection(callback);
            // Blocks the calling thread for one second after starting.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        } else {
            smartLinkManipulator.StopConnection();
            handler.sendEmptyMessage(2);
            isConnecting = false;
        }
    }

    /**
     * Returns the current SSID without surrounding quotes, or null when it cannot be read.
     */
    public static String getSSID(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            Log.w("bigint", "No WIFI_SERVICE");
            return null;
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            Log.w("bigint", "No ConnectionInfo");
            return null;
        }
        String ssid = wifiInfo.getSSID();
        Log.i("bigint", "got wifi SSID " + ssid);
        if (ssid == null) {
            return null;
        }
        // Android reports this placeholder when the SSID is unavailable; it is treated the same as
        // no network.
        if (ssid.equals("<unknown ssid>")) {
            return null;
        }

        // Strip the surrounding quotes Android adds to readable SSIDs
        if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
            // For example, "\"Lab\"" (5 chars) becomes Lab. A lone pair of quotes is kept as is
            // because of the length check.
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Waits a certain time (5 seconds) for the connection to an SSID to be performed, otherwise
     * notifies listener of connection error.
     */
    public static void waitForSsid(final Context context, final WifiConnection connectionListener){
        // Reports only once: the receiver unregisters itself and clears the field, so the timeout
        // below skips it. While no SSID can be read yet, it goes on waiting.
        wifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getSSID(context) == null) {
                    return;
                }
                context.unregisterReceiver(wifiBroadcastReceiver);
                wifiBroadcastReceiver = null;
                String ssid = getSSID(context);
                if (ssid != null) {
                    connectionListener.onConnectionOk(ssid);
                } else {
                    connectionListener.onConnectionFail();
                }
            }
        };

        // WIFI_STATE_CHANGED is a sticky broadcast, so registering can deliver the last state at
        // once and report an SSID that is already readable immediately.
        context.registerReceiver(wifiBroadcastReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
        // new Handler() needs a Looper on the calling thread, so callers must be on a looper
        // thread such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A field that is still set means no SSID was reported within 5 s. The SSID is read
                // once more, the result reported and the receiver unregistered.
                if (wifiBroadcastReceiver != null) {
                    String ssid = getSSID(context);
                    if (ssid != null) {
                        connectionListener.onConnectionOk(ssid);
                    } else {
                        connectionListener.onConnectionFail();
                    }
                    context.unregisterReceiver(wifiBroadcastReceiver);
                }
            }
        }, 5000L);
    }

    /**
     * Listener to connection to Quarorix
     */
    public interface Receiver {
        // callback on connection ok. Contains the mac address and the uuid
        void onConnectionOK(String mac, String uuid);

        /**
         * Not called for timeouts once switchToAPMode has run on this instance.
         */
        void timeout();
    }

    /**
     * Listener to manage wifi connection and verify that the target was reached
     */
    public interface WifiConnection {

        /**
         * Callback when connection is done
         */
        void onConnectionOk(String ssid);

        /**
         * Callback when connection is abandonned
         */
        void onConnectionFail();
    }

    /**
     * Implementation of the {@link WifiConnection} with default no-op implementation
     */
    public static class WifiConnectionListener implements WifiConnection {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onConnectionOk(String ssid) {
            // no-op
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onConnectionFail() {
            // no-op
        }
    }

}
