/*
 * Provides a test screen for driving device-control actions by hand and watching the log they
 * produce. The activity puts a preference fragment in its container and shows the Logger's text
 * under it. Each preference is keyed by a string. A change to a "set" preference sends an
 * ActionMessage built from the new value. A click sends a message for the matching control code,
 * or builds one from the stored values. Logger posts to the activity's handler while it is
 * registered; the handler redraws the log and then scrolls it to the end.
 */
package com.obdarel.wearable.smarthome.test;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smarthome.ActionMessage;
import com.obdarel.wearable.smarthome.Logger;

import java.util.ArrayList;
import java.util.List;

public class SmartHomeTestActivity extends Activity {
    private TextView logView = null;
    private ScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain fragment_container, scrollView and textView_smart_home_log; the
        // casts below fail if these ids hold other view types.
        setContentView(R.layout.test_layout);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SmartHomeTestFragment fragment = new SmartHomeTestFragment();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        logView = (TextView) findViewById(R.id.textView_smart_home_log);
        // Shows any log text that was gathered before this activity existed, so entries made
        // earlier are not lost from view.
        logView.setText(Logger.getLog());
        // The handler is built here on the main thread, so it binds to that thread's Looper and
        // can touch the views. It must exist before Logger.setHandler so Logger never receives a
        // null handler from a half-built activity.
        uiHandler = new UiHandler();
        Logger.setHandler(uiHandler);

    }

    @Override
    protected void onDestroy() {
        // Unregister first so Logger posts nothing new, then drop queued messages, so no message
        // reaches the views of a destroyed activity.
        Logger.setHandler(null);
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static class SmartHomeTestFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        private SharedPreferences prefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.smarthome_test_preferences);
            controlItems = new ArrayList<ControlEntry>();
            // Each entry ties a clickable key to the action class and code that a click sends.
            // Keys missing from this list, other than set_air_condition_all, fall through in
            // onPreferenceClick and send nothing.
            controlItems.add(new ControlEntry("get_air_condition_switch", "com.ralsadex.shbc.device.airconditioning.ControlAction", 101102));
            controlItems.add(new ControlEntry("get_air_condition_mode", "com.ralsadex.shbc.device.airconditioning.ControlAction", 101104));
            controlItems.add(new ControlEntry("get_air_condition_temp", "com.ralsadex.shbc.device.airconditioning.ControlAction", 101106));
            controlItems.add(new ControlEntry("get_air_condition_fanspeed", "com.ralsadex.shbc.device.airconditioning.ControlAction", 101108));
            controlItems.add(new ControlEntry("get_air_condition_all", "com.ralsadex.shbc.device.airconditioning.ControlAction", 101110));
            controlItems.add(new ControlEntry("set_air_clear_switch", "com.ralsadex.shbc.device.airpurifier.ControlAction", 102101));
            controlItems.add(new ControlEntry("get_air_clear_switch", "com.ralsadex.shbc.device.airpurifier.ControlAction", 102102));
            controlItems.add(new ControlEntry("set_smart_tap_switch", "com.ralsadex.shbc.device.valve.ControlAction", 103101));
            controlItems.add(new ControlEntry("get_smart_tap_switch", "com.ralsadex.shbc.device.valve.ControlAction", 103102));
            controlItems.add(new ControlEntry("set_kitchen_ventilator_switch", "com.ralsadex.shbc.device.ventilator.ControlAction", 105101));
            controlItems.add(new ControlEntry("get_kitchen_ventilator_switch", "com.ralsadex.shbc.device.ventilator.ControlAction", 105102));
            controlItems.add(new ControlEntry("get_gas_sensor_concentration", "com.ralsadex.shbc.device.gassensor.ControlAction", 104101));
            // Runs after controlItems is filled, because the listeners it binds use that list.
            bindPreferences();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Logger.log(preference.getKey());
            if (preference.getKey().equals("set_air_condition_all")) {
                // Builds one message from all four saved air-condition settings. When a setting
                // was never stored, the defaults are "0" for mode, fan speed and temperature, and
                // false for power.
                ActionMessage message = ActionMessage.create(101, 0);
                message.setMode(prefs.getString("set_air_condition_mode", "0"));
                message.setFanSpeed(prefs.getString("set_air_condition_fanspeed", "0"));
                message.setTemperature(prefs.getString("set_air_condition_temp", "0"));
                message.setPower(prefs.getBoolean("set_air_condition_switch", false));

                message.send(getActivity(), "com.ralsadex.shbc.device.airconditioning.ControlAction", 101109);
                return true;
            }
            // Linear search by key. The first match sends and returns; a key with no match still
            // returns true, so the click counts as handled.
            for (ControlEntry entry : controlItems) {
                if (entry.prefKey.equals(preference.getKey())) {
                    ActionMessage.forAction(entry.actionCode).send(getActivity(), entry.actionClass, entry.actionCode);
                    return true;
                }
            }

            return true;
        }

        /**
         * Called before the new value is saved. Returning true lets the preference store it.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ActionMessage message = ActionMessage.create(101, 0);
            if (preference.getKey().equals("set_air_condition_switch")) {
                // The switch preference must give a Boolean, and the other three must give
                // Strings. A preference of another kind would throw ClassCastException here.
                message.setPower((Boolean) newValue);
                message.send(getActivity(), "com.ralsadex.shbc.device.airconditioning.ControlAction", 101101);
            } else if (preference.getKey().equals("set_air_condition_mode")) {
                message.setMode((String) newValue);
                message.send(getActivity(), "com.ralsadex.shbc.device.airconditioning.ControlAction", 101103);
            } else if (preference.getKey().equals("set_air_condition_temp")) {
                message.setTemperature((String) newValue);
                message.send(getActivity(), "com.ralsadex.shbc.device.airconditioning.ControlAction", 101105);
            } else if (preference.getKey().equals("set_air_condition_fanspeed")) {
                message.setFanSpeed((String) newValue);
                message.send(getActivity(), "com.ralsadex.shbc.device.airconditioning.ControlAction", 101107);
            }

            return true;
        }

        /**
         * The constructor takes (prefKey, actionClass, actionCode), which is not the order of the
         * fields. Callers must pass the class string second and the int code third.
         */
        private class ControlEntry {
            String prefKey;
            int actionCode;
            String actionClass;

            ControlEntry(String prefKey, String actionClass, int actionCode) {
                this.prefKey = prefKey;
                this.actionClass = actionClass;
                this.actionCode = actionCode;
            }
        }

        private List<ControlEntry> controlItems;

        private void bindPreferences() {
            // The same SharedPreferences instance is read in onPreferenceClick and handed to
            // ActionMessage. This must run before any listener fires.
            prefs = getPreferenceManager().getSharedPreferences();
            ActionMessage.setPreferences(prefs);
            // findPreference returns null for a key not in smarthome_test_preferences, so each key
            // listed here must exist in that XML or this line throws NullPointerException. Change
            // listeners go only on the four set_air_condition_* value preferences; every other key
            // gets a click listener.
            findPreference("set_air_condition_switch").setOnPreferenceChangeListener(this);
            findPreference("get_air_condition_switch").setOnPreferenceClickListener(this);
            findPreference("set_air_condition_mode").setOnPreferenceChangeListener(this);
            findPreference("get_air_condition_mode").setOnPreferenceClickListener(this);
            findPreference("set_air_condition_temp").setOnPreferenceChangeListener(this);
            findPreference("get_air_condition_temp").setOnPreferenceClickListener(this);
            findPreference("set_air_condition_fanspeed").setOnPreferenceChangeListener(this);
            findPreference("get_air_condition_fanspeed").setOnPreferenceClickListener(this);
            findPreference("set_air_condition_all").setOnPreferenceClickListener(this);
            findPreference("get_air_condition_all").setOnPreferenceClickListener(this);
            findPreference("set_air_clear_switch").setOnPreferenceClickListener(this);
            findPreference("get_air_clear_switch").setOnPreferenceClickListener(this);
            findPreference("set_smart_tap_switch").setOnPreferenceClickListener(this);
            findPreference("get_smart_tap_switch").setOnPreferenceClickListener(this);
            findPreference("set_kitchen_ventilator_switch").setOnPreferenceClickListener(this);
            findPreference("get_kitchen_ventilator_switch").setOnPreferenceClickListener(this);
            findPreference("get_gas_sensor_concentration").setOnPreferenceClickListener(this);
        }

    }


    /**
     * Set in onCreate and used both by Logger and by the handler to post to itself.
     */
    private Handler uiHandler;

    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case Logger.MSG_LOG_CHANGED:
                    // log changed: refresh the text, then scroll to the bottom
                    logView.setText(Logger.getLog());
                    // Scrolling waits 100 ms for the TextView to lay out its new text. Scrolling
                    // at once would use the old, shorter height.
                    uiHandler.sendEmptyMessageDelayed(1, 100);
                    break;
                case 1:
                    // Scrolls to the height of the ScrollView's single child. For example, with
                    // content 2000 px tall, this asks for y=2000, and ScrollView limits that to
                    // the largest offset its own height allows, which is the bottom.
                    scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
                    break;
                default:
                    break;
            }
        }
    }
}
