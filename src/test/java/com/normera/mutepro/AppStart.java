/*
 * Starts MainActivity from the package's launch intent under Robolectric and checks the first
 * screen: three tabs with the timer tab selected, a 16-item mute-now list, a visible Mute Now
 * button and an action bar. It then checks that the help tour is started, launches the app a
 * second time, and draws the laid-out window into a PNG. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.normera.mutepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the device does (the manifest's launcher activity) and saves a picture of its
 * first screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startsOnTheTimerTabAndShowsTheHelpTourOnce() throws Exception {
        // The launch intent comes from the manifest's launcher entry, as on a device.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        assertEquals(3, tabs.getTabWidget().getChildCount());
        assertEquals(MainActivity.TIMER_TAB, tabs.getCurrentTab());
        assertEquals(16, ((ListView) activity.findViewById(R.id.muteNowListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMuteNow).getVisibility());
        assertNotNull(activity.getSupportActionBar());

        // The first start opens the help tour activity.
        Intent tour = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpScreenSlideActivity.class.getName(), tour.getComponent().getClassName());
        // A second launch; after it the first activity has no further started activity queued.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; compress returns false if
            // writing fails.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
