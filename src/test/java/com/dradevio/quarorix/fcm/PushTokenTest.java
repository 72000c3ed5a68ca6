/*
 * Checks the push token's life cycle on the lab. After the splash logs in from a stored log-in,
 * the lab must hold exactly one device token for the account, carrying the Firebase instance token
 * and a Utils.SHA1 digest as its device id. The test then binds to RequestService itself, because
 * User.logout takes the service instance, and after settle the lab must hold no token for the
 * account.
 */
package com.dradevio.quarorix.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.model.User;
import com.dradevio.quarorix.startup.SplashScreen;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quarorix.liblabclient.domain.DeviceToken;

import java.util.List;

import org.junit.Test;

import standin.LabStandIn;

/** G2: the push token is registered on the lab after a log-in and removed at logout. */
public class PushTokenTest extends QuarorixStart {

    @Test
    public void tokenAddedAtLoginRemovedAtLogout() throws Exception {
        LabAccount account = LabAccount.create("push@example.com", "secret1", true).storeLogin();
        account.device("Q2", "aa:bb:cc:dd:ee:02", "Bedroom");
        MainActivity main = follow(launch(SplashScreen.class, null));
        show(main, "push_token_registered");
        List<DeviceToken> tokens = LabStandIn.pushDevices(account.email);
        assertEquals(1, tokens.size());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.get(0).android);
        // The lab stores the Utils.SHA1 digest of this string as deviceId, not the string itself,
        // so a change to the hashing or to the id it is taken from breaks this match.
        assertEquals(Utils.SHA1("5c0ffee5a1fa1fa1"), tokens.get(0).deviceId);

        // Logout as the settings screen starts it, on the RequestService that the app is bound to.
        RequestService[] service = new RequestService[1];
        // The binder is cast to RequestService.LocalBinder, so the service must run in the same
        // process; the one-element array carries the service out because the anonymous class can
        // only capture effectively final locals.
        main.bindService(new Intent(main, RequestService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((RequestService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs through the main looper, so service[0] stays null until the
        // looper is idled here; calling logout before this step would pass null.
        shadowOf(Looper.getMainLooper()).idle();
        User.logout(service[0]);
        // settle lets the logout's requests reach the lab before the token list is read again.
        settle();
        assertTrue(LabStandIn.pushDevices(account.email).isEmpty());
    }
}
