package com.dradevio.quarorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.helpers.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import standin.LabStandIn;

/**
 * Starts the program: the lab stand-in in this process, then the app in its host (Robolectric)
 * with DEV set, so that it talks to the stand-in. The launcher SplashScreen is created with
 * RequestService bound the way Android binds it; show() prints the texts of a screen and saves a
 * PNG of it under target/screens/. The start itself is StartTest, and every test of the app's jobs
 * extends this class:
 * <pre>mvn -B test -Dtest=StartTest</pre>
 */
@RunWith(QuarorixStart.Host.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuarorixStart {

    static {
        System.setProperty("DEV", "true");
    }

    /**
     * Robolectric as the app's host. Its android-all jar still holds the platform's old copy of
     * org.apache.http, which Android no longer puts on an app's class path (target 28 and later):
     * the app's own httpclient is taken instead.
     */
    public static class Host extends RobolectricTestRunner {

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    @Before
    public void open() throws Exception {
        newProcess();
        LabStandIn.start();
        // A phone has an ANDROID_ID; Robolectric's has none until the host gives it one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5c0ffee5a1fa1fa1");
        bindRequestService();
    }

    @After
    public void close() throws Exception {
        LabStandIn.stop();
        newProcess();
    }

    /**
     * Each test is the app in a new process, but Robolectric keeps the app's classes (and their
     * static state) from one test to the next: what the app keeps process-wide is forgotten here,
     * after a test too, since the next test's Application is made before @Before.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(I18N.class, "current", null);
        RequestService.isAuthenticated = null;
        RequestService.isNetworkAvailable = null;
    }

    /** The host's part of bindService: one RequestService, created and bound for every caller. */
    public static RequestService bindRequestService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RequestService.class);
        RequestService service = Robolectric.buildService(RequestService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RequestService.class), service.onBind(intent));
        return service;
    }

    /** Creates, starts and resumes an activity as Android does, then lets the screen settle. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * The host's part of startActivity: creates the screen that the activity started last (a
     * screen of this app), lets it settle and returns it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        try {
            return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads, the lab calls and the main looper run until the screen settles. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Prints the texts that the screen shows and saves a PNG of it as target/screens/name.png. */
    public static String show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return texts.toString();
    }

    /** No frame clock runs here, so view animations that have started are put at their end. */
    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setStartTime(Long.MIN_VALUE / 2);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
