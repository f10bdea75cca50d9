package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.notifications.chooseApplicationActivity;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.view.GifView;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The walkthroughs: the intro, the watch's how-to with its GIF steps, the tips. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class WalkthroughTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent next(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** First start: the intro leads to the login; after the first bind, the band's how-to plays. */
    @Test
    public void introThenTheBandsHowToStepByStep() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandInBand.runUntil(() -> false, 2000);
        Activity intro = Robolectric.buildActivity(WelcomeSmartbandActivity.class, next(WelcomeSmartbandActivity.class)).setup().get();
        intro.findViewById(R.id.start_pair).performClick();
        assertEquals("WelcomeSmartband", next(CloudLoginActivity.class).getStringExtra("previous_tag"));
        assertTrue(intro.isFinishing());

        Tracker.saveTracker(app, "SMARTBAND2", "C0:FF:EE:00:00:24", 1);
        WearableSettings.getInstance(app).setDeviceFirstBind(true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandInBand.runUntil(() -> false, 2000);
        Activity howTo = Robolectric.buildActivity(HowUseWatchAcitivity.class, next(HowUseWatchAcitivity.class)).setup().get();
        ViewPager pages = howTo.findViewById(R.id.pages);
        GifView gif = howTo.findViewById(R.id.gif_view);
        assertEquals(10, pages.getAdapter().getCount()); // the band-adjust page, then nine steps
        pages.setCurrentItem(1);
        assertEquals(howTo.getString(R.string.string_watch_tip_open_menu), text(howTo, R.id.text_explain));
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertFalse(gif.isPaused());
        StandInBand.runUntil(gif::isPaused, 2000); // held on its last frame when the clip ends
        assertTrue(gif.isPaused());
        pages.setCurrentItem(2);
        assertEquals(howTo.getString(R.string.string_watch_tip_for_more_functions), text(howTo, R.id.text_explain));
        assertEquals(R.drawable.dot_choosen, shadowOf(((ImageView) howTo.findViewById(R.id.indicator_2)).getDrawable()).getCreatedFromResId());
        pages.setCurrentItem(9);
        assertEquals(howTo.getString(R.string.string_go_watch_tip_connect_watch), text(howTo, R.id.use_watch_title));
        howTo.findViewById(R.id.dashboard_button).performClick();
        next(chooseApplicationActivity.class);
    }

    /** The watch's tips play their nine clips with captions, then offer View again and Done. */
    @Test
    public void watchTipsPlayTheirCaptionsToTheEnd() {
        Activity tips = Robolectric.buildActivity(UseWatchTipActivity.class).setup().get();
        assertEquals(tips.getString(R.string.string_watch_tip_open_menu), text(tips, R.id.text_explain));
        StandInBand.runUntil(() -> false, 3000);
        assertEquals(tips.getString(R.string.string_watch_tip_more_functions), text(tips, R.id.text_explain));
        StandInBand.runUntil(() -> tips.findViewById(R.id.gif_end_layout).getVisibility() == View.VISIBLE, 30000);
        assertEquals(View.GONE, tips.findViewById(R.id.gif_explain_layout).getVisibility());
        assertTrue(WearableSettings.getInstance(app).isDeviceFirstBind());
        tips.findViewById(R.id.view_Done).performClick();
        next(chooseApplicationActivity.class);
    }

    /** The help tips and the tips-and-profile pages turn to their third page. */
    @Test
    public void tipPagesTurn() {
        Activity help = Robolectric.buildActivity(HelpTipsActivity.class).setup().get();
        ViewPager pages = help.findViewById(R.id.pages);
        pages.setCurrentItem(2);
        StandInBand.runUntil(() -> false, 500);
        assertEquals(3, pages.getChildCount());
        assertEquals(R.drawable.dot_choosen, shadowOf(((ImageView) help.findViewById(R.id.indicator_2)).getDrawable()).getCreatedFromResId());

        Intent back = new Intent(app, TipsAndProfileActivity.class).putExtra("previous_tag", "TipsAndProfile");
        Activity tips = Robolectric.buildActivity(TipsAndProfileActivity.class, back).setup().get();
        assertEquals(2, ((ViewPager) tips.findViewById(R.id.pages)).getCurrentItem());
        assertEquals(View.INVISIBLE, tips.findViewById(R.id.indicator).getVisibility());
    }
}
