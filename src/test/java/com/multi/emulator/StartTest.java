/*
 * Checks the launch path under Robolectric: once storage permissions are granted, TopActivity must
 * start MainActivity, and MainActivity, built from that same intent, must show the ROM list view.
 */
package com.multi.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesRomList() {
        // Granted before setup() so that the activity's creation already runs with both
        // permissions held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // If nothing was started, next is null and the assertion below fails with a
        // NullPointerException.
        Intent next = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Passing the captured intent gives MainActivity whatever extras TopActivity set.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(main.get().findViewById(R.id.recycler_view));
    }
}
