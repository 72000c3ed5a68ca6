// Stands in for a Quarorix device (the air monitor). Created with its uuid and mac, it is known to
// the lab stand-in as a factory-provisioned device (the app's Owner.Add links it to an account);
// it uploads readings through the library's Device client (Device.AddDatapoint, as a device does),
// and it answers the app's STOMP requests device.<uuid>.patate ("onOff,refreshFreq,ttl") and
// device.<uuid>.refresh_cal by pushing its latest stored reading, as the CSV that
// SimpleDatapointMessageListener parses, to the same destination + ".push". Its client goes where
// the app's go: the system property DEV must be set.
package standin;

import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.ListSensorData;
import com.quarorix.liblabclient.domain.ListSensorData.SensorData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceStandIn {

    private static final Pattern REQUEST = Pattern.compile(".*device\\.([^.]+)\\.(patate|refresh_cal)");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device-stand-in");
        t.setDaemon(true);
        return t;
    });
    /** The live-data ("patate") pushes running, by device uuid. */
    private static final Map<String, ScheduledFuture<?>> LIVE = new ConcurrentHashMap<>();
    /** The refresh requests (refresh_cal) that the devices were sent. */
    private static final AtomicInteger REFRESHES = new AtomicInteger();

    public final String uuid;
    private final Device client;

    public DeviceStandIn(String uuid, String mac) {
        this.uuid = uuid;
        client = Device.Build(uuid, uuid, LabStandIn.provision(uuid, mac));
    }

    /** One reading: time in epoch seconds and the value of each sensor. */
    public static SensorData reading(long time, float pm, float tmp, float hum, float co2, float voc, float allpollu) {
        SensorData p = new SensorData();
        p.time = time;
        p.pm = pm;
        p.tmp = tmp;
        p.hum = hum;
        p.co2 = co2;
        p.voc = voc;
        p.allpollu = allpollu;
        return p;
    }

    /** Uploads the readings with POST datapoint/add/, as the device does. */
    public void upload(SensorData... readings) {
        ListSensorData body = new ListSensorData();
        body.data.addAll(List.of(readings));
        client.AddDatapoint(body);
    }

    /** Plugged in or not: the lab's status/ answer, and whether STOMP requests are answered. */
    public void setOnline(boolean online) {
        synchronized (LabStandIn.LOCK) {
            LabStandIn.device(uuid).online = online;
        }
    }

    public void setUpgrading(boolean upgrading) {
        synchronized (LabStandIn.LOCK) {
            LabStandIn.device(uuid).upgrading = upgrading;
        }
    }

    /** Where the lab places the device (its geoloc/ answer). */
    public void locate(String city, String countryCode, double lat, double lon) {
        GeoLocation g = new GeoLocation();
        g.city = city;
        g.countryCode = countryCode;
        g.lat = lat;
        g.lon = lon;
        synchronized (LabStandIn.LOCK) {
            LabStandIn.device(uuid).geo = g;
        }
    }

    /** Called by the STOMP relay for each SEND. */
    static void onSend(String destination, String body) {
        Matcher m = REQUEST.matcher(destination);
        if (!m.matches()) {
            return;
        }
        String uuid = m.group(1);
        String push = destination + ".push";
        if (m.group(2).equals("refresh_cal")) {
            REFRESHES.incrementAndGet();
            TIMER.execute(() -> push(uuid, push));
            return;
        }
        // "onOff,refreshFreq,ttl": "1,..." pushes every refreshFreq s for ttl s; anything else stops
        String[] config = body.trim().split(",");
        ScheduledFuture<?> running = LIVE.remove(uuid);
        if (running != null) {
            running.cancel(false);
        }
        if (body.trim().matches("1,\\d{1,6},\\d{1,6}")) {
            int every = Math.max(1, Integer.parseInt(config[1]));
            ScheduledFuture<?> live = TIMER.scheduleAtFixedRate(() -> push(uuid, push), 0, every, TimeUnit.SECONDS);
            LIVE.put(uuid, live);
            TIMER.schedule(() -> live.cancel(false), Integer.parseInt(config[2]), TimeUnit.SECONDS);
        }
    }

    /** How many refresh requests the devices have been sent so far. */
    public static int refreshes() {
        return REFRESHES.get();
    }

    static void stopAll() {
        LIVE.values().forEach(f -> f.cancel(false));
        LIVE.clear();
    }

    /** tmp*1000, hum*1000, co2, voc, time, pm, allpollu (the listener skips the fifth field). */
    private static void push(String uuid, String destination) {
        SensorData p;
        synchronized (LabStandIn.LOCK) {
            LabStandIn.DeviceState d = LabStandIn.device(uuid);
            if (d == null || !d.online || d.points.isEmpty()) {
                return;
            }
            p = d.points.lastEntry().getValue();
        }
        LabStandIn.stomp.publish(destination, thousandths(p.tmp) + "," + thousandths(p.hum) + "," + p.co2 + ","
                + p.voc + "," + p.time + "," + p.pm + "," + p.allpollu);
    }

    private static String thousandths(Float value) {
        return value == null ? "" : String.valueOf(Math.round(value * 1000));
    }
}
