/*
 * Runs the app's lab jobs end to end through the liblabclient clients, each switched to the PROD
 * environment, against whatever LabStandIn serves while the DEV property is set. Each test builds
 * its own account with signUp, may link a fresh device with linkedDevice, and logs in with logIn
 * to get the user data, devices and JWT that later clients reuse. Composite calls return many
 * responses in one body, so the tests route them by matching each response uri against a pattern,
 * not by position. The static counter is the only state the tests share, and it keeps emails and
 * device ids distinct across them.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.async.SimpleDatapointMessageListener;
import com.quarorix.liblabclient.async.StompMessenger;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.exception.NotFoundException;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.quarorix.liblabclient.type.PatateModeConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each lab job of the app against the stand-in, through liblabclient as the app's requests call it. */
public class LabStandInTest {

    /**
     * Both signUp and linkedDevice increment it, so one run never repeats an email, device name or
     * MAC ending; it is never reset.
     */
    private static int count;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Set before start and cleared only after stop, so code that checks DEV sees it for the
        // whole run.
        System.setProperty("DEV", "true");
        LabStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws IOException {
        LabStandIn.stop();
        // Cleared after stopping so later test classes in the same JVM run without it.
        System.clearProperty("DEV");
    }

    /** The clients as ClientFactory builds them (its environment starts as PROD). */
    private static <T extends com.quarorix.liblabclient.ApiClient> T prod(T client) {
        // Returning the same client, typed as its own class, lets a call chain straight on, as in
        // prod(User.Build(...)).Get().
        client.SetEnvironment(Environment.PROD);
        return client;
    }

    /** What AuthenticationRequest keeps from a login. */
    private static final class Login {
        /**
         * Filled from the login response body: "true" in any letter case gives true, and any other
         * text gives false.
         */
        boolean logged;
        UserData user;
        StompEndPointInfo stomp;
        /**
         * Starts empty rather than null, so an account with no device leaves an empty list, which
         * the first test asserts.
         */
        List<DeviceInfoData> devices = new ArrayList<>();
        List<Attribute> attributes;
        String jwt;
    }

    /** CreateAccountRequest: create, then the temperature and consent attributes. */
    private static String signUp() {
        String email = "user" + (++count) + "@example.org";
        User client = prod(new User(email));
        UserCreate body = new UserCreate();
        // The password is derived from the email, so logIn and linkedDevice can recompute it
        // without storing it.
        body.setPassword(password(email));
        UserData user = client.Create(body, "fr_FR");
        // The fetched attributes are kept and the two new ones appended, so the whole list goes
        // back in one SetUserAttributes call.
        List<Attribute> attributes = client.GetUserAttributes();
        attributes.add(new Attribute(user.getId(), "temperature", "celsius", "fahrenheit"));
        attributes.add(new Attribute(user.getId(), null, "user", "consent_above_13_granted", "true", "true"));
        client.SetUserAttributes(attributes);
        return email;
    }

    private static String password(String email) {
        return "pw-" + email;
    }

    /** AuthenticationRequest: the composite login sorted by uri, then attributes (and JWT) by Basic auth. */
    private static Login logIn(String email, String password) {
        CompositeResponse result = prod(User.Build(email, email, password)).CompositeLogin();
        Gson gson = new Gson();
        Login login = new Login();
        // Each response carries its request uri and raw body; dispatching on the uri makes
        // response order irrelevant and ignores responses that match no pattern.
        for (CompositeResponse.HttpResponse r : result.responses) {
            // The pattern ends at "/login/$", so the uri must end with that segment and its
            // trailing slash: ".../user/x/login/" matches, ".../user/x/login" does not.
            if (r.uri.matches("^.*/user/.*/login/$")) {
                login.logged = Boolean.valueOf(r.response);
            } else if (r.uri.matches("^.*/user/.*/get/$")) {
                login.user = gson.fromJson(r.response, UserData.class);
            } else if (r.uri.matches("^.*/user/.*/stomp/$")) {
                login.stomp = gson.fromJson(r.response, StompEndPointInfo.class);
            } else if (r.uri.matches("^.*/device/.*/info/$")) {
                // Each device info response adds one device, in response order.
                login.devices.add(gson.fromJson(r.response, DeviceInfoData.class));
            }
        }
        // A second client with the same Basic credentials fetches the attributes, which this code
        // does not take from the composite result.
        User client = prod(User.Build(email, email, password));
        login.attributes = client.GetUserAttributes();
        // Read after GetUserAttributes, the one call this client has made.
        login.jwt = client.getJwt();
        return login;
    }

    /** A factory-provisioned device, linked by AddQuarorixRequest (Owner.Add with Basic auth). */
    private static DeviceStandIn linkedDevice(String email) {
        // Java evaluates arguments left to right, so with count at 1 the name takes the
        // incremented 2 ("device-2") and the MAC ends in 12.
        DeviceStandIn device = new DeviceStandIn("device-" + (++count), "60:64:05:00:00:" + (10 + count));
        // Links the device to the account, so the account must already exist; every caller runs
        // signUp first.
        prod(Owner.Build(email, email, password(email))).Add(device.uuid);
        return device;
    }

    @Test
    public void anAccountIsCreatedThenLoggedIn() {
        String email = signUp();
        Login login = logIn(email, password(email));

        assertTrue(login.logged);
        assertEquals(email, login.user.getUsername());
        assertEquals("fr_FR", login.user.getAcceptLanguage());
        // 61613 is the usual STOMP port, and the stomp endpoint info must report it.
        assertEquals(61613, login.stomp.getPort());
        // A fresh account has no linked device yet.
        assertTrue(login.devices.isEmpty());
        Map<String, String> attributes = new HashMap<>();
        login.attributes.forEach(a -> attributes.put(a.getName(), a.getCurrentValue()));
        assertEquals("celsius", attributes.get("temperature"));
        assertEquals("true", attributes.get("consent_above_13_granted"));

        // the kept token alone authenticates the next calls (buildLoggedUserClient(name, jwt))
        assertNotNull(login.jwt);
        // The language is set through one token-only client and read through a new one, so the
        // service must store the value; keeping it in a client object would not pass.
        prod(User.Build(email, login.jwt)).SetLanguage("zh");
        assertEquals("zh", prod(User.Build(email, login.jwt)).Get().getAcceptLanguage());

        // The wrong password must make logIn throw; reaching fail means it was accepted.
        try {
            logIn(email, "wrong");
            fail("a wrong password is refused");
        } catch (UnauthorizedException expected) {
        }
        try {
            prod(User.Build(email, "not-a-token")).GetUserAttributes();
            fail("an unknown token is refused");
        } catch (UnauthorizedException expected) {
        }
    }

    @Test
    public void aLinkedDeviceHasItsInfoAndSettingsSetThenRead() {
        String email = signUp();
        DeviceStandIn device = linkedDevice(email);
        Login login = logIn(email, password(email));
        // The linked device is the account's only one, so it sits at index 0.
        assertEquals(device.uuid, login.devices.get(0).getUuid());
        assertNotNull(login.devices.get(0).getMac());

        // EditQuarorixInfoRequest: GetInfo, the new name, SetInfo; GetDeviceInfoDataRequest reads it
        Device client = prod(Device.Build(device.uuid, login.jwt));
        DeviceInfoData info = client.GetInfo();
        info.setName("Kitchen");
        info.setTimezone("Europe/Paris");
        client.SetInfo(info);
        // The new name is read back through a fresh device client and through a new login's
        // composite, so both paths must see it.
        assertEquals("Kitchen", prod(Device.Build(device.uuid, login.jwt)).GetInfo().getName());
        assertEquals("Kitchen", logIn(email, password(email)).devices.get(0).getName());

        // the settings edits, then LoadCompositeQuarorixSettingsRequest's composite sorted by uri
        client.SetUnconditionalBrightness(40);
        client.SetLocation(new LocationData("kitchen"));
        NotificationsFlags flags = new NotificationsFlags();
        flags.put("pollution", false);
        prod(User.Build(email, login.jwt)).SetNotificationsFlags(flags);
        Gson gson = new Gson();
        Map<String, String> parts = new HashMap<>();
        for (CompositeResponse.HttpResponse r : prod(User.Build(email, login.jwt)).CompositeAppGetSettings(device.uuid).responses) {
            // Each uri is tried against all four parts. Because each pattern ends at "part/$",
            // ".../device/x/brightness/scheduler/" matches "brightness/scheduler" but not
            // "brightness", so neither body overwrites the other.
            for (String part : new String[] {"location", "brightness", "brightness/scheduler", "notifications/flags"}) {
                if (r.uri.matches("^.*/(device|user)/.*/" + part + "/$")) {
                    parts.put(part, r.response);
                }
            }
        }
        assertEquals(40, gson.fromJson(parts.get("brightness"), BrightnessData.class).getBrightness());
        assertEquals("kitchen", gson.fromJson(parts.get("location"), LocationData.class).getLocation());
        assertEquals(Boolean.FALSE, gson.fromJson(parts.get("notifications/flags"), NotificationsFlags.class).get("pollution"));
        // The scheduler is only checked for presence, not content.
        assertTrue(parts.containsKey("brightness/scheduler"));

        try {
            // The token is valid but the uuid is unknown, so NotFoundException is expected, not
            // UnauthorizedException.
            prod(Device.Build("no-such-device", login.jwt)).GetInfo();
            fail("an unknown device is not found");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void uploadedReadingsAreAveragedPerStep() {
        String email = signUp();
        DeviceStandIn device = linkedDevice(email);
        // Floors now to a multiple of 300 s, then goes back an hour, so the readings line up with
        // 300 s steps; for example, now 10,250 gives 10,200, then t0 = 6,600.
        long t0 = System.currentTimeMillis() / 1000 / 300 * 300 - 3600;
        // After the time, the arguments are pm, tmp, hum, co2, voc and allpollu, as the assertions
        // read them; the first two readings fall in [t0, t0+300) and the third in [t0+300,
        // t0+600).
        device.upload(DeviceStandIn.reading(t0, 10, 20, 40, 500, 100, 20),
                DeviceStandIn.reading(t0 + 60, 20, 22, 50, 700, 200, 40),
                DeviceStandIn.reading(t0 + 360, 30, 24, 60, 900, 300, 60));
        String jwt = logIn(email, password(email)).jwt;

        // DatapointsRangeLoadRequest
        DatapointStrip strip = prod(Device.Build(device.uuid, jwt)).GetDatapoint(t0, t0 + 600, 300);
        // Sensor names give each column's index, so the test does not rely on column order.
        List<String> sensors = strip.getSensors();
        assertEquals(2, strip.getDatapoints().size());
        List<Number> first = strip.getDatapoints().get(0);
        List<Number> second = strip.getDatapoints().get(1);
        assertEquals(t0, first.get(sensors.indexOf("time")).longValue());
        // The first step averages its two readings: pm (10+20)/2 = 15, tmp (20+22)/2 = 21, co2
        // (500+700)/2 = 600.
        assertEquals(15, first.get(sensors.indexOf("pm")).doubleValue(), 1e-6);
        assertEquals(21, first.get(sensors.indexOf("tmp")).doubleValue(), 1e-6);
        assertEquals(600, first.get(sensors.indexOf("co2")).doubleValue(), 1e-6);
        assertEquals(t0 + 300, second.get(sensors.indexOf("time")).longValue());
        // The second step holds only the t0+360 reading, so its allpollu is that reading's 60
        // unchanged.
        assertEquals(60, second.get(sensors.indexOf("allpollu")).doubleValue(), 1e-6);

        // DatapointLiveLoader, and LoadHomeTaskRequest's composite sorted by uri (Gson)
        DatapointStrip last = prod(Device.Build(device.uuid, jwt)).GetDatapointLast(0, 0);
        assertEquals(1, last.getDatapoints().size());
        assertEquals(t0 + 360, last.getDatapoints().get(0).get(0).longValue());
        Gson gson = new Gson();
        DatapointStrip homeLast = null;
        MapThresholds thresholds = null;
        DeviceInfoData info = null;
        // Routed by uri as in logIn; the thresholds and last patterns end in ".*", so any suffix
        // after those segments still matches.
        for (CompositeResponse.HttpResponse r : prod(User.Build(email, jwt)).CompositeAppLoadHome(device.uuid).responses) {
            if (r.uri.matches("^.*/device/.*/info/$")) {
                info = gson.fromJson(r.response, DeviceInfoData.class);
            } else if (r.uri.matches("^.*/device/.*/thresholds/.*$")) {
                thresholds = gson.fromJson(r.response, MapThresholds.class);
            } else if (r.uri.matches("^.*/device/.*/datapoint/.*/last/.*$")) {
                homeLast = gson.fromJson(r.response, DatapointStrip.class);
            }
        }
        assertEquals(device.uuid, info.getUuid());
        // The uploaded readings must have set a last sync date.
        assertNotNull(info.getLastSyncDate());
        assertNotNull(thresholds.get("pm").getMaximum());
        // 30 is the pm of the latest reading, the one at t0+360.
        assertEquals(30, homeLast.getDatapoints().get(0).get(homeLast.getSensors().indexOf("pm")).intValue());
    }

    @Test
    public void anIntervalIsCreatedListedAndDeleted() {
        String email = signUp();
        DeviceStandIn device = linkedDevice(email);
        Device client = prod(Device.Build(device.uuid, logIn(email, password(email)).jwt));
        // Truncated to whole seconds, so the start carries no milliseconds and the exact Date
        // equality below can hold after the round trip.
        Date start = new Date((System.currentTimeMillis() / 1000 - 7200) * 1000);

        // AddTagsRequest, LoadTagsRequest, DeleteTagsRequest
        Interval created = client.CreateInterval(start, 900, "cooking");
        // The window opens an hour before the start, which is two hours ago, and ends now, so it
        // contains the interval.
        List<Interval> listed = client.GetIntervals(new Date(start.getTime() - 3_600_000), new Date());
        assertEquals(1, listed.size());
        assertEquals(created.getId(), listed.get(0).getId());
        assertEquals("cooking", listed.get(0).getTag());
        assertEquals(start, listed.get(0).getStart());
        assertEquals(Integer.valueOf(900), listed.get(0).getDuration());
        // A window opening an hour after the start misses the interval, which lasts 900 s and so
        // ends 15 minutes after its start.
        assertTrue(client.GetIntervals(new Date(start.getTime() + 3_600_000), new Date()).isEmpty());

        // After deletion, the same window that found the interval comes back empty.
        client.DeleteInterval(created.getId());
        assertTrue(client.GetIntervals(new Date(start.getTime() - 3_600_000), new Date()).isEmpty());
    }

    @Test
    public void anOutsideThermostatIsRegisteredLinkedAndListed() {
        String email = signUp();
        DeviceStandIn device = linkedDevice(email);
        // AddNestThermostatRequest, UpdateExtDevicesAccessTokenRequest, GetExtNestDevicesRequest
        ExtDevice client = prod(ExtDevice.Build(device.uuid, email, password(email)));
        ExternalDevice thermostat = new ExternalDevice();
        thermostat.setUuid("thermostat-1");
        thermostat.setUsername(email);
        thermostat.setVendor("Nest");
        thermostat.setAuthType("oauth");
        thermostat.setAuth("first-token");
        client.addExternalDevice(thermostat);
        ExternalDeviceAssociation link = new ExternalDeviceAssociation();
        link.setActiveLink(true);
        link.setExternalUuid("thermostat-1");
        link.setInternalUuid(device.uuid);
        link.setSensorsTrigger("pm, voc, ");
        link.setUsername(email);
        link.setVendor("Nest");
        client.manageLink(link);
        // Replaces the token given at add time, so the listing must show "second-token", not
        // "first-token".
        client.updateAuthentication(new ExternalAuthentication(email, "Nest", "oauth", "second-token", null));

        List<ExternalDeviceInfo> listed = client.getExternalDevices(email);
        assertEquals(1, listed.size());
        assertEquals("thermostat-1", listed.get(0).extDev.getUuid());
        assertEquals("second-token", listed.get(0).extDev.auth);
        assertEquals(device.uuid, listed.get(0).internalUuid);
        // The trigger list is kept verbatim, trailing ", " included.
        assertEquals("pm, voc, ", listed.get(0).sensorsTrigger);
        assertTrue(listed.get(0).activeLink);
    }

    @Test
    public void stompLiveAndRefreshRequestsAreAnsweredWithTheLatestReading() throws Exception {
        String email = signUp();
        DeviceStandIn device = linkedDevice(email);
        // In seconds, like the reading times; the reading at now is the latest, and every live and
        // refresh value checked below comes from it.
        long now = System.currentTimeMillis() / 1000;
        device.upload(DeviceStandIn.reading(now - 60, 8, 19.5f, 45, 600, 150, 12),
                DeviceStandIn.reading(now, 12.5f, 21.25f, 48.5f, 812, 240, 31));
        Login login = logIn(email, password(email));

        // main.StompService: one StompMessenger per user, patate subscription then the start config
        StompMessenger messenger = new StompMessenger(prod(User.Build(email, login.jwt)), login.user.getId(), login.jwt);
        messenger.connect();
        BlockingQueue<SimpleDatapoint> live = new LinkedBlockingQueue<>();
        BlockingQueue<SimpleDatapoint> refreshed = new LinkedBlockingQueue<>();
        // Both subscriptions are made before the start config is published, so no push arrives
        // before its listener is in place.
        messenger.subscribeToPatateMode(listener(live), device.uuid);
        messenger.subscribeToDirectPullToRefresh(listener(refreshed), device.uuid);
        PatateModeConfig on = new PatateModeConfig();
        on.setOnOff(1);
        on.setRefreshFreq(2);
        on.setTtl(10);
        messenger.publishStartPatateMode(device.uuid, on);

        // Two pushes must arrive, each within 5 s, and both must carry the latest reading.
        for (int pushes = 0; pushes < 2; pushes++) {
            SimpleDatapoint p = live.poll(5, TimeUnit.SECONDS);
            assertNotNull("live reading " + pushes, p);
            assertEquals(21.25f, p.tmp, 1e-4);
            assertEquals(48.5f, p.hum, 1e-4);
            assertEquals(812f, p.co2, 1e-4);
            assertEquals(240f, p.voc, 1e-4);
            assertEquals(12.5f, p.pm, 1e-4);
            assertEquals(31f, p.allpollu, 1e-4);
        }
        PatateModeConfig off = new PatateModeConfig();
        // A config with no setter called is published to stop live mode, as the final check
        // expects.
        messenger.publishStartPatateMode(device.uuid, off);

        // A pull to refresh is answered on its own subscription even with live mode off.
        messenger.publishDirectPullToRefresh(device.uuid);
        assertEquals(12.5f, refreshed.poll(5, TimeUnit.SECONDS).pm, 1e-4);

        // Only the live queue is polled, so refresh answers do not count here.
        assertNull("no live reading once off", live.poll(2500, TimeUnit.MILLISECONDS));
        messenger.disconnect();
    }

    /**
     * Each message's content goes to the queue, so the test thread can wait, with poll timeouts,
     * for messages from whichever thread delivers them.
     */
    private static SimpleDatapointMessageListener listener(BlockingQueue<SimpleDatapoint> received) {
        return new SimpleDatapointMessageListener() {
            @Override
            public void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> message) {
                received.add(message.content);
            }
        };
    }
}
