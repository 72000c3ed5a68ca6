/*
 * Covers sign-up. signUp switches the splash to sign-up mode and submits a new e-mail, which opens
 * the GDPR consent screen. returnResult carries out the host's part of finishing by hand, handing
 * the GDPR screen's result back to the splash before the test follows what the splash does next.
 * Attributes are read directly from the lab with a PROD User client, so the consent attributes
 * show whether an account was created and what it recorded.
 */
package com.dradevio.quarorix.startup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.gdpr.GDPRActivity;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.tutorial.TutorialActivity;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.LegalStandIn;

/** A4 sign up with GDPR consent (and the age box's error), A5 refusing consent. */
public class SignUpTest extends QuarorixStart {

    /** Sign up with a new e-mail from the login form: the GDPR screen that the splash opens. */
    public static GDPRActivity signUp(SplashScreen splash, String email) {
        // Tapping the sign-up area first makes the following button tap sign up rather than log
        // in; the fixed password "secret1" is the one later attribute lookups use.
        splash.findViewById(R.id.relativeLayoutSignUp).performClick();
        return follow(LoginTest.logIn(splash, email, "secret1"));
    }

    /** The host's part of finish() after setResult: the result reaches the screen that asked. */
    private static void returnResult(Activity from, Activity to) {
        // The result code and intent come from the finishing screen's shadow and are delivered
        // together with the intent that started it; settling then runs the receiver's reaction.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** The account's attributes as the lab holds them (name -> value). */
    private static Map<String, String> attributes(String email, String password) {
        // The e-mail serves as both of the first two arguments. For an account the lab does not
        // know, reading the attributes throws a RuntimeException, which the deny test relies on.
        User client = User.Build(email, email, password);
        client.SetEnvironment(Environment.PROD);
        // If two attributes share a name, the later one overwrites the earlier one in the map.
        Map<String, String> values = new HashMap<>();
        for (Attribute a : client.GetUserAttributes()) {
            values.put(a.getName(), a.getCurrentValue());
        }
        return values;
    }

    @Test
    public void signUpWithConsentCreatesTheAccountAndOpensSetup() {
        SplashScreen splash = launch(SplashScreen.class, null);
        GDPRActivity gdpr = signUp(splash, "fay@example.com");
        // The consent screen must show the privacy policy exactly, decoded from the document's
        // bytes as UTF-8.
        assertEquals(new String(LegalStandIn.document("/legal.example/2keep_legal_doc/Privacy_Policy.txt"), UTF_8),
                ((TextView) gdpr.findViewById(R.id.tv_content)).getText().toString());
        // Accepting without the age box ticked must show the error and keep the screen open.
        gdpr.findViewById(R.id.btn_accept).performClick();
        settle();
        show(gdpr, "a4-gdpr-age-error");
        assertEquals(View.VISIBLE, gdpr.findViewById(R.id.tv_error).getVisibility());
        assertFalse(gdpr.isFinishing());
        ((CheckBox) gdpr.findViewById(R.id.cb_above_13)).setChecked(true);
        gdpr.findViewById(R.id.btn_accept).performClick();
        // Once the box is ticked, accepting sets the result that the splash receives here, and the
        // splash then opens the first setup screen.
        returnResult(gdpr, splash);
        SetupActivityOne setup = follow(splash);
        show(setup, "a4-setup");
        Map<String, String> attributes = attributes("fay@example.com", "secret1");
        // Consent is stored as the string "true"; the grant time and a temperature attribute only
        // need to exist.
        assertEquals("true", attributes.get("consent_privacy_policy_granted"));
        assertEquals("true", attributes.get("consent_above_13_granted"));
        assertNotNull(attributes.get("consent_privacy_policy_grant_time"));
        assertNotNull(attributes.get("temperature"));
    }

    @Test
    public void backOrDenyConsentsAndCreatesNothingAndTheFormLogsInAgain() {
        // This account is created with false as its last argument, and logging into it opens the
        // GDPR screen rather than the tutorial.
        LabAccount gus = LabAccount.create("gus@example.com", "secret1", false);
        LabAccount ann = LabAccount.create("ann@example.com", "secret1", true);
        ann.device("a5a5a5a5", "A5:A5:A5:A5:A5:A5", "Hall");
        SplashScreen splash = launch(SplashScreen.class, null);
        GDPRActivity gdpr = follow(LoginTest.logIn(splash, gus.email, gus.password));
        // Going back on the GDPR screen counts as refusing: the form returns and no consent
        // attribute is written.
        gdpr.onBackPressed();
        returnResult(gdpr, splash);
        assertTrue(splash.findViewById(R.id.relativeLayoutUser).isShown());
        assertFalse(attributes(gus.email, gus.password).containsKey("consent_privacy_policy_granted"));
        gdpr = signUp(splash, "hal@example.com");
        gdpr.findViewById(R.id.btn_deny).performClick();
        returnResult(gdpr, splash);
        show(splash, "a5-login-form");
        assertTrue(splash.findViewById(R.id.relativeLayoutUser).isShown());
        // The AssertionError is an Error, not a RuntimeException, so the catch below does not
        // swallow it if the account exists.
        try {
            attributes("hal@example.com", "secret1");
            throw new AssertionError("the account was created");
        } catch (RuntimeException expected) {
            // the lab knows no such account
        }
        // After both refusals, the same splash still logs an existing account in and passes
        // through LoginOkActivity to the tutorial.
        LoginOkActivity ok = follow(LoginTest.logIn(splash, ann.email, ann.password));
        assertTrue(follow(ok) instanceof TutorialActivity);
    }
}
