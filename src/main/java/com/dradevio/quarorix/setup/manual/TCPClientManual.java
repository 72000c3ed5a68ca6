/*
 * Sends Wi-Fi setup data to a device over a plain TCP connection and hands the device's reply back
 * to the login screen. connect opens the socket on a new thread; once it is open, a second
 * background task sends the semicolon-joined setup line, waits five seconds, reads one reply and
 * splits it into a MAC and a UUID. The context given to connect must be a
 * SetupActivityManualLogin, because both the connection failure and the parsed reply are reported
 * through its onMessageFromServerReceived, called from a background thread. The socket, streams
 * and connected flag are shared among the background tasks, send and disconnect.
 */
package com.dradevio.quarorix.setup.manual;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

public class TCPClientManual {

    private static final String TAG = "com.dradevio.EBUG";
    private Context context;
    /**
     * Set only by the constructor that also takes static IP settings.
     */
    boolean isIpConfig = false;
    /**
     * The setup line sent once the socket is open. For example, ssid home and pass pw give
     * w;home;pw, and the longer constructor appends ip, netmask, gateway and dns with the same
     * separator.
     */
    String message = "";


    /**
     * Assigned by ConnectTask after the socket opens; getMessageFromServer reads it only on the
     * path where connected is true.
     */
    InputStream in;


    private Socket socket = null;
    private PrintWriter out = null;
    private boolean connected = false;

    public TCPClientManual(String ssid, String pass) {
        this.message = "w;" + ssid + ";" + pass;
    }

    public TCPClientManual(String ssid, String pass, String ip, String netmask, String gateway, String dns) {
        isIpConfig = true;

        this.message = "w;" + ssid + ";" + pass + ";" + ip + ";" +
                netmask + ";" + gateway + ";" + dns;
    }

    /**
     * The context is stored before the task starts because getBroadcastAddress reads this field.
     */
    public void connect(Context context) {
        this.context = context;

        final ConnectTask connecting = new ConnectTask(context);
        connecting.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        });
    }

    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Does nothing unless connected. If closing throws, the exception is swallowed and connected
     * stays true.
     */
    public void disconnect(Context context) {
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
        if (connected) {
            // The writer was created with auto-flush, so println sends the line at once; when not
            // connected the message is dropped.
            out.println(message);
        }
    }

    /**
     * Sends the setup line, waits five seconds, then does one read of at most 1024 bytes of
     * whatever has arrived, so bytes that arrive later are not read. It returns the empty string
     * when nothing has arrived, and No Data after an I/O error or interrupt. Neither contains a
     * semicolon, so the caller's parse ends with an empty MAC.
     */
    public String getMessageFromServer() {

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
        try {
            send(message);
            Thread.sleep(5000);
            if (in.available() > 0) {
                int nread = in.read(buffer);
                bytes.write(buffer, 0, nread);
                return bytes.toString("UTF-8");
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

        private String host;
        private int port;
        private Context context;

        public ConnectTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the new thread supplied by connect's executor; the socket and streams it creates
         * are kept in the outer class's fields.
         */
        @Override
        protected Void doInBackground(String... args) {
            try {
                host = "10.10.100.254";
                // With DEV set, the device stand-in on this machine plays the device's access point.
                if (System.getProperty("DEV") != null) host = "localhost";
                port = 1337;


                socket = new Socket(host, port);
                in = socket.getInputStream();
                out = new PrintWriter(socket.getOutputStream(), true);

                connected = true;
            } catch (IOException e) {
                // Device not reachable: an empty answer, which the login screen takes as a failure.
                ((SetupActivityManualLogin) context).onMessageFromServerReceived("", "");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // onPostExecute runs on the main thread, so the reply is fetched in a second task on
            // its own thread, because getMessageFromServer sleeps and does network I/O.
            if (connected) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String serverMessage = getMessageFromServer();
                        String mac = "";
                        String uuid = "";

                        try {
                            // The reply is expected as mac;uuid, possibly followed by a Rebooting
                            // or WiFi marker. For AA:BB;1234Rebooting, splitting on ';' gives
                            // AA:BB and 1234Rebooting, and splitting the second part on the marker
                            // leaves uuid 1234. A reply containing both words is handled by the
                            // Rebooting branch.
                            if (serverMessage.contains("Rebooting")) {
                                String[] message = serverMessage.split(";");
                                String[] message2 = message[1].split("Rebooting");
                                uuid = message2[0];
                                mac = message[0];

                            } else if (serverMessage.contains("WiFi")) {
                                String[] message = serverMessage.split(";");
                                String[] message2 = message[1].split("WiFi");
                                uuid = message2[0];
                                mac = message[0];
                            } else {
                                String[] message = serverMessage.split(";");
                                mac = message[0];
                                uuid = message[1];
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a reply with no ';', clears mac. uuid
                            // keeps whatever was assigned before the failure.
                            mac = "";
                        }

                        if (!isIpConfig) {
                            ((SetupActivityManualLogin) context).onMessageFromServerReceived(mac, uuid);
                        } else {
                            ((SetupActivityManualLogin) context).onMessageFromServerReceived(mac, uuid);
                        }
                        return null;
                    }
                }.executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Thread(command).start();
                    }
                });
            }

            super.onPostExecute(dummy);
        }
    }


}
