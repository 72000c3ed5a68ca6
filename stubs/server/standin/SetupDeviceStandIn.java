// Stands in for a Quarorix device (the air monitor) waiting for its set-up. It sees the Wi-Fi
// networks given to it (name and password). It hears the SmartLink library's datagram
// "ssid\npassword" on localhost:49999 (where the SmartLink stand-in sends it); the app's SmartLink
// for the device's own network "quarorix-config" (or holding its button) opens its access point,
// where it takes the app's TCP exchange "w;<ssid>;<password>[;...]" on localhost:1337 (the
// device's 10.10.100.254:1337 with DEV set). Given a network that it sees, it answers with its mac
// and uuid ("mid;mac;uuid" to SmartLink, "mac;uuid" over TCP), joins it, and from then on is a
// device that the lab stand-in knows and that uploads readings (a DeviceStandIn); given any other,
// it answers nothing.
package standin;

import com.example.smartlinklib.SmartLinkManipulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SetupDeviceStandIn {

    static final int ACCESS_POINT_PORT = 1337;
    static final String ACCESS_POINT = "quarorix-config";
    private static final CopyOnWriteArrayList<SetupDeviceStandIn> WAITING = new CopyOnWriteArrayList<>();

    public final String uuid;
    public final String mac;
    private final Map<String, String> networks = new ConcurrentHashMap<>();
    private DatagramSocket smartLink;
    private volatile ServerSocket accessPoint;
    private volatile String joined;
    private volatile DeviceStandIn device;

    /** A new device out of its box: the lab knows it once it has joined a network. */
    public SetupDeviceStandIn(String uuid, String mac) {
        this.uuid = uuid;
        this.mac = mac;
    }

    /** A device already set up (the lab knows it), whose Wi-Fi is set up again. */
    public SetupDeviceStandIn(DeviceStandIn device) {
        synchronized (LabStandIn.LOCK) {
            this.mac = LabStandIn.device(device.uuid).info.mac;
        }
        this.uuid = device.uuid;
        this.device = device;
    }

    /** A Wi-Fi network in the device's reach. */
    public SetupDeviceStandIn network(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    /** Waits for set-up: listens for SmartLink. */
    public SetupDeviceStandIn waitForSetup() throws IOException {
        smartLink = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                SmartLinkManipulator.DEVICE_PORT));
        WAITING.add(this);
        daemon(() -> {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            while (joined == null) {
                smartLink.receive(p);
                String[] sent = new String(p.getData(), 0, p.getLength(), UTF_8).split("\n", 2);
                if (sent[0].equals(ACCESS_POINT)) {
                    accessPoint();
                } else if (sent.length == 2 && join(sent[0], sent[1])) {
                    byte[] answer = ("quarorix;" + mac + ";" + uuid).getBytes(UTF_8);
                    smartLink.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
        });
        return this;
    }

    /** Opens the device's access point, as holding its button does. */
    public synchronized SetupDeviceStandIn accessPoint() throws IOException {
        if (accessPoint == null) {
            accessPoint = new ServerSocket(ACCESS_POINT_PORT, 1, InetAddress.getLoopbackAddress());
            WAITING.addIfAbsent(this);
            daemon(this::serveAccessPoint);
        }
        return this;
    }

    private void serveAccessPoint() throws IOException {
        while (joined == null) {
            try (Socket s = accessPoint.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
                String[] sent = line == null ? new String[0] : line.split(";", -1);
                if (sent.length >= 3 && sent[0].equals("w") && join(sent[1], sent[2])) {
                    OutputStream out = s.getOutputStream();
                    out.write((mac + ";" + uuid).getBytes(UTF_8));
                    out.flush();
                }
            }
        }
        accessPoint.close();
    }

    /** Joins the network if it is one in reach with this password; a new device then uploads. */
    private synchronized boolean join(String ssid, String password) {
        if (!password.equals(networks.get(ssid))) {
            return false;
        }
        joined = ssid;
        if (device == null) {
            device = new DeviceStandIn(uuid, mac);
            device.upload(DeviceStandIn.reading(System.currentTimeMillis() / 1000, 12, 21.5f, 45, 650, 210, 31));
        }
        return true;
    }

    /** The network the device joined, or null. */
    public String joined() {
        return joined;
    }

    /** The device once it has joined a network (or the one already set up). */
    public DeviceStandIn device() {
        return device;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // closed by stopAll
            }
        }, "setup-device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Called by LabStandIn.stop: closes the SmartLink and access-point sockets. */
    static void stopAll() {
        for (SetupDeviceStandIn d : WAITING) {
            try {
                if (d.smartLink != null) {
                    d.smartLink.close();
                }
                if (d.accessPoint != null) {
                    d.accessPoint.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
        WAITING.clear();
    }
}
