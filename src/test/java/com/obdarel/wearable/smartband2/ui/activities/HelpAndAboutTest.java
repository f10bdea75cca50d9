package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Help and about: each help option and each about page opens with its content. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity next(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private String asset(String url) throws Exception {
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The view a screen set as its content. */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void helpOptionsAndAboutPagesOpen() throws Exception {
        TestBand.grantPermissions(app);
        Activity help = Robolectric.buildActivity(HelpOptionsActivity.class).setup().get();

        help.findViewById(R.id.option_how_to_use).performClick();
        Intent howTo = shadowOf(app).getNextStartedActivity();
        assertEquals(HowUseWatchAcitivity.class.getName(), howTo.getComponent().getClassName());
        assertEquals("HelpOptionsActivity", howTo.getStringExtra("previous_tag"));

        help.findViewById(R.id.option_help_user_manual).performClick();
        assertEquals("https://band.example/help", shadowOf((WebView) content(next(AboutWebAcitity.class))).getLastLoadedUrl());
        help.findViewById(R.id.option_help_terms_of_use).performClick();
        assertEquals("https://band.example/terms_and_privacy",
                shadowOf((WebView) content(next(AboutWebAcitity.class))).getLastLoadedUrl());

        help.findViewById(R.id.option_help_video).performClick();
        VideoView video = next(VideoActivity.class).findViewById(R.id.help_video);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/help_video", shadowOf(video).getVideoURIString());
        int clip = app.getResources().getIdentifier("help_video", "raw", app.getPackageName());
        try (InputStream in = app.getResources().openRawResource(clip)) {
            assertTrue("the help video is there", in.read() >= 0);
        }

        help.findViewById(R.id.option_help_cooperator).performClick();
        next(CooperatorActivity.class);

        // About lists its six pages under their labels; each opens.
        help.findViewById(R.id.option_help_about).performClick();
        Activity about = next(AboutActivity.class);
        ListView pages = (ListView) content(about);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(pages.getAdapter().getItem(i)));
            pages.performItemClick(null, i, i);
            Intent page = shadowOf(app).getNextStartedActivity();
            Activity shown = Robolectric.buildActivity(Class.forName(page.getComponent().getClassName())
                    .asSubclass(Activity.class), page).setup().get();
            if (shown instanceof HelpAskActivity || shown instanceof HelpCompatibleActivity) {
                WebView web = shown.findViewById(shown instanceof HelpAskActivity ? R.id.help_ask_webview : R.id.help_compatible_webview);
                String url = shadowOf(web).getLastLoadedUrl();
                assertTrue(url, asset(url).contains("<h1>"));
            }
        }
        assertEquals("[Questions, Compatibility, About One Touch, Compatible phones, About the watch, Move online]",
                labels.toString());
    }
}
