/*
 * Checks that MainActivity, with no device selected, hands over to LoginActivity as soon as it is
 * set up.
 */
package net.dramelix.alkatronic.lite.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withNothingSelectedOpensTheLoginScreen() {
        // The field is static and may keep a serial number from another test, so it is cleared
        // first.
        MainActivity.sSelectedSerialNumber = "";
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
