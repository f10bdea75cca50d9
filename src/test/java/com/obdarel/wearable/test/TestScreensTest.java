package com.obdarel.wearable.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.TestViews;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.DebugLogActivity;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Arrays;

/** The test screens: the dumps shown in a text dialog, and any command sent to the band. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity next(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Clicks a test preference and returns the text its dialog shows. */
    private static String dump(Activity test, String key) {
        PreferenceFragment fragment = (PreferenceFragment) test.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) test.getFragmentManager().findFragmentByTag("TestPreferenceFragment");
        assertTrue(dialog.getDialog().isShowing());
        String text = textOf(dialog);
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return text;
    }

    private static String textOf(DialogFragment dialog) {
        ViewGroup root = (ViewGroup) dialog.getDialog().getWindow().getDecorView();
        return firstSelectable(root).getText().toString();
    }

    private static TextView firstSelectable(View view) {
        if (view instanceof TextView && ((TextView) view).isTextSelectable()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstSelectable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dumpsShowAndAnyCommandReachesTheBand() throws Exception {
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:23");
        Activity debug = Robolectric.buildActivity(DebugLogActivity.class).setup().get();

        // The test screen: the git log from the assets, the calendar and workout dumps.
        TestViews.withText(debug.getWindow().getDecorView(), "Test").performClick();
        Activity test = next(TestActivity.class);
        assertTrue(!test.isFinishing());
        String gitlog;
        try (InputStream in = app.getAssets().open("gitlog.txt")) {
            gitlog = new String(in.readAllBytes(), "UTF-8");
        }
        assertEquals(gitlog, dump(test, "show_git_version"));
        dump(test, "show_calendar");
        dump(test, "show_workout");

        // The command screen: GET_WATCH_DATA with the typed payload; the band's answer is shown.
        TestViews.withText(debug.getWindow().getDecorView(), "Chip test").performClick();
        Activity mtk = next(MTKTestActivity.class);
        assertTrue(!mtk.isFinishing());
        band.answer('W', 0x95, new byte[] {0x41, 0x42});
        Spinner commands = mtk.findViewById(R.id.spinner_sender_receiver);
        commands.setSelection(Arrays.asList(CommandProtocol.Command.values()).indexOf(CommandProtocol.Command.GET_WATCH_DATA));
        ShadowLooper.idleMainLooper();
        ((EditText) mtk.findViewById(R.id.edit_text_test)).setText("\u0001");
        TestViews.withText(mtk.getWindow().getDecorView(), "Send").performClick();
        TextView answer = mtk.findViewById(R.id.text_view_test);
        assertTrue(TestBand.runUntil(app, () -> answer.getText().toString().contains("String:\nAB"), 20000));
        assertArrayEquals(new byte[] {1}, band.received('W', 0x95).get(band.received('W', 0x95).size() - 1));
    }
}
