package com.evlavo.netivimbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private Intent launch(Intent intent) {
        ActivityController<Splash> c = Robolectric.buildActivity(Splash.class, intent).setup();
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksForPlate() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(AskCarPlate.class.getName(), next.getComponent().getClassName());
    }
}
