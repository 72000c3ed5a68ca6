package com.example.smartlinklib;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SmartLink library (not served here), which hands the Wi-Fi name and password to
 * a device waiting for set-up and reports the device that answers. Here the credentials go as one
 * UDP datagram "ssid\npassword" to the device stand-in on this machine (DEVICE_PORT), which
 * answers "mid;mac;uuid"; no answer within TIMEOUT_MS is a time-out.
 */
public class SmartLinkManipulator {

    public static final int DEVICE_PORT = 49999;
    static final int TIMEOUT_MS = 20000;

    public interface ConnectCallBack {
        void onConnectTimeOut();

        void onConnect(ModuleInfo moduleInfo);

        void onConnectOk();
    }

    private static final SmartLinkManipulator INSTANCE = new SmartLinkManipulator();

    private byte[] credentials;
    private InetAddress device;
    private volatile DatagramSocket socket;

    public static SmartLinkManipulator getInstence() {
        return INSTANCE;
    }

    public void setConnection(String ssid, String password, Context context)
            throws SocketException, UnknownHostException {
        credentials = (ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        device = InetAddress.getByName("localhost");
    }

    public void Startconnection(final ConnectCallBack callback) {
        final byte[] sent = credentials;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket s = new DatagramSocket()) {
                    socket = s;
                    s.setSoTimeout(TIMEOUT_MS);
                    s.send(new DatagramPacket(sent, sent.length, device, DEVICE_PORT));
                    DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                    s.receive(answer);
                    String[] parts = new String(answer.getData(), 0, answer.getLength(),
                            StandardCharsets.UTF_8).split(";", 2);
                    callback.onConnectOk();
                    callback.onConnect(new ModuleInfo(parts[0], parts[1],
                            answer.getAddress().getHostAddress()));
                } catch (SocketTimeoutException e) {
                    callback.onConnectTimeOut();
                } catch (IOException e) {
                    // Closed by StopConnection: the search was given up.
                }
            }
        }).start();
    }

    public void StopConnection() {
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
