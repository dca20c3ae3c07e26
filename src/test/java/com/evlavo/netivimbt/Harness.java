package com.evlavo.netivimbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evlavo.stubs.FleetServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: builds each started activity from its recorded intent,
 * delivers results, and runs the main looper while background work finishes.
 */
public final class Harness {

    private static FleetServiceStub web;

    /** The web stand-in, up once per test JVM, with Global.g_BASE_URL pointed at it. */
    public static FleetServiceStub web() {
        try {
            if (web == null) {
                web = new FleetServiceStub("stubs/fleet-data.properties");
                web.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Global.g_BASE_URL = FleetServiceStub.baseUrl();
        web.messages.clear();
        return web;
    }

    /** Waits for the web stand-in to take a message, and gives the last one. */
    public static Map<String, String> awaitWebMessage() {
        await("message at the web stand-in", () -> !web.messages.isEmpty());
        return lastWebMessage();
    }

    /** The last message the web stand-in took. */
    public static Map<String, String> lastWebMessage() {
        assertEquals("messages at the web stand-in", false, web.messages.isEmpty());
        return web.messages.get(web.messages.size() - 1);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A driver who registered plate 1234567 and ID 123456789, as AskCarPlate and AskDriverID leave them. */
    public static void knownDriver() {
        prefs().edit().putString("pdac.CarPlate", "1234567").putString("pdac.DriverID", "123456789")
                .putBoolean("pdac.didSendDriverToServer", true).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until cond holds, while background threads work (10 s at most); its
     * clock moves with real time, so delayed work runs as on a device.
     */
    public static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity any screen started, built from its intent as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        await("start of " + expected.getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) open(expected, intent);
    }

    /** Pauses a finished screen, as Android does before the one below it comes back. */
    public static void close(Activity child) {
        assertEquals("finished " + child.getClass().getSimpleName(), true, child.isFinishing());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(child);
        idle();
    }

    /** Hands child's result back to parent, which started it for a result. */
    public static void deliver(Activity parent, Activity child) {
        close(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until a dialog shows this message. */
    public static void awaitDialog(String message) {
        await("dialog " + message, () -> dialog() != null && dialog().isShowing() && dialogMessage().equals(message));
    }

    public static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks the view that shows this text, as a user taps a labelled button. */
    public static void clickText(Activity a, String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        assertEquals("views labelled " + label, false, found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
