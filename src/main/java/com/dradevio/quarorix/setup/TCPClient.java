/*
 * Delivers a Wi-Fi setup command to a device over TCP and reports the device's reply. A
 * constructor builds the semicolon-separated command. connect opens the socket on a new thread in
 * ConnectTask, which fills the shared socket, in, out and connected fields. When that task ends,
 * onPostExecute starts a second thread that sends the command, waits five seconds, reads one
 * reply, splits it into a mac and a uuid and passes them to the listener. getBroadcastAddress
 * needs the context that only connect stores, so connect must run first.
 */
package com.dradevio.quarorix.setup;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

public class TCPClient {
    

    private static final String TAG = "com.dradevio.EBUG";
    InputStream in;
    boolean isIpConfig = false;
    /**
     * The command that getBroadcastAddress does not use but getMessageFromServer sends; only the
     * constructors assign it.
     */
    String message = "";
    private Context context;
    private MessageReceiver listener;
    private Socket socket = null;
    private PrintWriter out = null;
    /**
     * Set true only by ConnectTask.doInBackground after socket, in and out are all assigned, and
     * set false only by a disconnect whose closes succeed; send and disconnect do nothing while it
     * is false.
     */
    private boolean connected = false;

    public TCPClient(String ssid, String psw) {
        // Values are inserted as given, so a ';' inside the SSID or password adds an extra field.
        // Example: ssid "home" and psw "pw" give "w;home;pw".
        message = "w;" + ssid + ";" + psw;
    }

    public TCPClient(String ssid, String psw, String ip, String netMask, String gateway, String dns){
        isIpConfig = true;
        // Same format with ip, netMask, gateway and dns appended in that order, giving seven
        // ';'-separated fields.
        message = "w;" + ssid + ";" + psw + ";" + ip + ";" + netMask + ";" + gateway + ";" + dns;
    }


    public interface MessageReceiver {
        public void onMessageFromServerReceived(String mac, String uuid);
    }

    /**
     * Returns at once; the socket opens on another thread. The listener is called only if the
     * socket opens, and it is called from a background thread, not the UI thread.
     */
    public void connect(Context context, MessageReceiver listener) {

        this.context = context;
        this.listener = listener;
        // A fresh thread per task, so the blocking socket open does not wait behind other
        // AsyncTasks on the shared serial executor.
        new ConnectTask(context, listener).executeOnExecutor(new Executor() {

            public void execute(Runnable r) {
                new Thread(r).start();
            }

        });

    }


    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] trueAdress = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i comes from bits 8i to 8i+7, lowest first, which matches DhcpInfo's byte
            // order; the example above gives {192,168,1,255}.
            trueAdress[i] = (byte) (broadcast >> i * 8 & 0xFF);
        }

        return InetAddress.getByAddress(trueAdress);
    }


    public void disconnect(Context context) {
        // If either close throws, the exception is dropped and connected stays true.
        if (connected) {
            try {
                out.close();
                socket.close();
                connected = false;
            } catch (IOException e) {
            }
        }

    }

    public void send(String message) {
        // The message may carry the Wi-Fi password, so its content is not logged
        Log.i(TAG, "send");
        if (connected) {
            // out was built with autoflush, so println sends the line at once; while not connected
            // the message is dropped without notice.
            out.println(message);
        }

    }

    /**
     * Blocks for at least five seconds, so it must run off the UI thread. It sends the stored
     * command rather than a parameter, then does a single read of whatever has arrived by then. It
     * returns the reply decoded as UTF-8, "" if nothing had arrived, or "No Data" on an I/O error
     * or interruption.
     */
    public String getMessageFromServer() {

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);

        try {
            send(message);
            Thread.sleep(5000);
            if (in.available() > 0) {

                // One read of at most 1024 bytes; the rest of a longer reply, or bytes arriving
                // later, are not returned.
                int byteRead = in.read(buffer);

                bo.write(buffer, 0, byteRead);

                return bo.toString("UTF-8");
            } else {
                return "";
            }

        } catch (IOException e) {

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return "No Data";
    }

    private class ConnectTask extends AsyncTask<String, Void, Void> {

        private Context context;
        private MessageReceiver listener;
        private String host;
        private int port;


        public ConnectTask(Context context, MessageReceiver listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground; if the socket failed, connected is still
            // false, nothing is sent and the listener is never called.
            if (connected) {

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    String mac = "";
                    String uuid = "";

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The mac is the text before the first ';'. The uuid is the second field
                        // with anything from "Rebooting" or "WiFi" onward cut off. Example:
                        // "m1;u1Rebooting" gives mac "m1" and uuid "u1".
                        String messageFromServer = getMessageFromServer();
                        Log.i(TAG, "got message from server " + messageFromServer);
                        try {
                            // "Rebooting" is tested before "WiFi", so a reply containing both
                            // takes this branch.
                            if(messageFromServer.contains("Rebooting")) {
                                String[] wholeMessage = messageFromServer.split(";");
                                String[] deviceMessage = wholeMessage[1].split("Rebooting");
                                mac = wholeMessage[0];
                                uuid = deviceMessage[0];
                            } else if (messageFromServer.contains("WiFi")){
                                String[] wholeMessage = messageFromServer.split(";");
                                String[] deviceMessage = wholeMessage[1].split("WiFi");
                                mac = wholeMessage[0];
                                uuid = deviceMessage[0];
                            } else {
                                String[] wholeMessage = messageFromServer.split(";");
                                mac = wholeMessage[0];
                                uuid = wholeMessage[1];
                            }
                        } catch (Exception e) {
                            mac = "";
                            uuid = "";
                        }
                        listener.onMessageFromServerReceived(mac, uuid);
                        return null;
                    }

                };
                task.executeOnExecutor(new Executor() {

                    public void execute(Runnable r) {
                        new Thread(r).start();
                    }

                });
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Address and port of the device's own access point
                host = "10.10.100.254";
                // With DEV set, the device stand-in on this machine plays the device's access point.
                if (System.getProperty("DEV") != null) host = "localhost";
                port = 1337;
                // Blocks until the connection opens or fails; on IOException in, out and connected
                // stay as they were, so connected stays false.
                socket = new Socket(host, port);
                in = socket.getInputStream();
                out = new PrintWriter(socket.getOutputStream(), true);
                // Set last, so connected turns true only once in and out are both assigned.
                connected = true;

            } catch (IOException e) {

            }

            return null;
        }
    }


}
