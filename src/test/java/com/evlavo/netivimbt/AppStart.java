/*
 * main runs the nested Launcher class through JUnitCore, prints the trace of each failure and sets
 * the exit code from the result. Launcher creates Splash from a launcher intent and prints it,
 * moves the main looper clock on, takes the first activity intent Splash started, opens its class
 * through Harness and prints that screen too. print gives the class name and the title, then walks
 * the view tree depth first.
 */
package com.evlavo.netivimbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: plays the launcher under Robolectric, with the web stand-in up. Android builds
 * Global from the manifest; this starts Splash with the launcher's intent, lets its 3 s pass,
 * opens the screen Splash started, and prints each screen's class, title and visible texts.
 * Run by the README's start command (not a test: surefire runs *Test classes only).
 */
public class AppStart {

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment that
        // Launcher needs.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 only when launch passed, so a script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launch() {
            Harness.web();
            Intent launcher = Intent.makeMainActivity(
                    new ComponentName(RuntimeEnvironment.getApplication(), Splash.class));
            // setup() takes Splash through create, start and resume and makes it visible.
            Activity screen = Robolectric.buildActivity(Splash.class, launcher).setup().get();
            print(screen);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

            // Takes the oldest started intent not yet taken from the application's queue.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            try {
                // asSubclass throws ClassCastException if the started component is not an
                // Activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Harness.open(cls, next));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(Activity screen) {
            System.out.println("== " + screen.getClass().getSimpleName());
            View title = screen.findViewById(R.id.txtTitle);
            // A shown, non-empty title prints here and again among the texts below, since it is a
            // TextView in the same tree.
            if (title instanceof TextView && title.isShown()) {
                System.out.println("title: " + ((TextView) title).getText());
            }
            printTexts(screen.getWindow().getDecorView());
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any of its ancestors is hidden, so a hidden
            // subtree is skipped whole.
            if (!view.isShown()) return;
            // EditText is tested first because it is also a TextView; a field prints even when it
            // is empty.
            if (view instanceof EditText) {
                System.out.println("  [field] " + ((EditText) view).getText());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
