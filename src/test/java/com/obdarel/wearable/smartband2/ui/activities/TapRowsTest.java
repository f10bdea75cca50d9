package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user taps the rows where they stand on the laid-out screen: the watch screen's pair area and
 * the profile's name row take the tap and open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TapRowsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thePairAreaAndTheNameRowOpenTheirScreensWhereTheyStand() {
        TestBand.grantPermissions(app);
        tap(Robolectric.buildActivity(WatchActivity.class).setup().get(), R.id.pair_watch_area);
        assertStarted(AddDeviceGuidActivity_connect.class);

        tap(Robolectric.buildActivity(PersonalInfoActivity.class).setup().get(), R.id.setting_username_layout);
        assertStarted(ProfileNameActivity.class);
    }

    /** Presses and lifts a finger on the middle of the view, as the screen lays it out. */
    private void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the tap starts counts
        }
        View view = activity.findViewById(id);
        assertTrue("shown with room to tap", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View screen = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }
}
