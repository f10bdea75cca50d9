/*
 * Shows the device's local time zone label, the chosen home time zone label and the current date
 * and time in the home zone, and lets the user pick a new home zone from a dialog. onCreateView
 * loads the zone list from the timezones XML resource into the static zones list and sorts it by
 * UTC offset. Picking a row stores its id in WearableSettings, asks SettingsSyncManager to sync
 * it, closes the dialog and refreshes the labels. A Handler message redraws the labels at each
 * minute boundary until the view is destroyed. selectedIndex is shared by the adapter's radio
 * buttons and onItemClick so only one row stays checked.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment of displaying time zones.
 */
public class TimeZoneFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Log tag used by this fragment's lifecycle, parser and formatter logging.
     */
    private static final String TIME_ZONE_FRAGMENT_TAG = "ClockTiemFragmentTag";

    /**
     * Message code for the self-reposting minute refresh; onDestroyView removes it by this code.
     */
    private static final int MESSAGE_TIME_TASK = 80;

    private TextView localTimeText;
    private TextView homeTimeGmtText;
    private TextView homeTimeText;

    private LinearLayout setHomeTimeArea;

    /**
     * Static, so all instances share it; each onCreateView replaces it with a freshly loaded and
     * sorted list whose maps hold "id", "name" and "offset".
     */
    private static List<HashMap<String, Object>> zones;

    private ListView timeZoneList;

    private Dialog dialog;

    /**
     * Position of the checked row in zones, or -1 before the picker has been opened;
     * showTimeZonePicker resets it from the stored setting.
     */
    private int selectedIndex = -1;

    /**
     * Returns 1..60: at second 0 it waits a full 60 seconds, at second 45 it waits 15, so the next
     * refresh lands at a minute boundary.
     */
    private int secondsToNextMinute(){
        Time time = new Time("GMT+8");
        time.setToNow();
        return 60 - time.second;
    }

    /**
     * The no-arg Handler binds to the Looper of the thread that constructs the fragment, so
     * refreshTimeTexts runs there and may touch views.
     */
    private Handler handler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
           Logger.log(TIME_ZONE_FRAGMENT_TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case MESSAGE_TIME_TASK:
                    try {
                        refreshTimeTexts();
                        // The next message is queued only after a successful refresh; if
                        // refreshTimeTexts throws, the catch logs it and the per-minute cycle
                        // stops.
                        int seconds = secondsToNextMinute();
                        handler.sendEmptyMessageDelayed(MESSAGE_TIME_TASK, seconds * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_go_watch_clock_time, container, false);

        // One dialog per view, reused by every showTimeZonePicker call.
        dialog = new AlertDialog.Builder(getActivity()).create();

        // Sorted ascending by the integer "offset" in milliseconds, e.g. GMT-12:00 first;
        // Collections.sort is stable, so zones with equal offsets keep their XML order.
        OffsetComparator comparator = new OffsetComparator("offset");
        zones = loadTimeZones(getActivity());
        Collections.sort(zones, comparator);

        localTimeText = (TextView) v.findViewById(R.id.local_time_GMT_value);
        homeTimeGmtText = (TextView) v.findViewById(R.id.home_time_GMT_value);
        homeTimeText = (TextView) v.findViewById(R.id.home_time_value);

        setHomeTimeArea = (LinearLayout) v.findViewById(R.id.set_home_time_area);
        setHomeTimeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeZonePicker();
            }
        });

        // zones and the three text views must be set before this call, since refreshTimeTexts
        // reads all of them.
        refreshTimeTexts();

        // Refresh again at the start of the next minute
        int seconds = secondsToNextMinute();
        handler.sendEmptyMessageDelayed(MESSAGE_TIME_TASK, seconds * 1000);

        return v;
    }

    @Override
    public void onResume() {
        Logger.log(TIME_ZONE_FRAGMENT_TAG, "---onResume---");
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.log(TIME_ZONE_FRAGMENT_TAG, "---onActivityCreated---");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.log(TIME_ZONE_FRAGMENT_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops the minute refresh so no message reaches refreshTimeTexts after the views are
        // gone.
        handler.removeMessages(MESSAGE_TIME_TASK);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.log(TIME_ZONE_FRAGMENT_TAG, "---onPause---");
        super.onPause();
    }

    /**
     * Builds the list dialog each time it opens; the adapter reads the shared zones list and
     * selectedIndex.
     */
    private void showTimeZonePicker() {
        LinearLayout timeZoneLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.time_zone_picker, null);
        // Not cancelable, so the dialog closes only through the Cancel button or by picking a
        // zone.
        dialog.setCancelable(false);
        dialog.show();
        // The custom layout is installed after show(), so it replaces the content AlertDialog puts
        // in its window when first shown.
        dialog.getWindow().setContentView(timeZoneLayout);

        timeZoneList = (ListView) timeZoneLayout.findViewById(R.id.time_zone_list);
        String keyItems[] = {"name"};
        int valueItem[] = {R.id.time_zone_value};
        TimeZoneAdapter adapter = new TimeZoneAdapter(getActivity(), zones, R.layout.time_zone_picker_item, keyItems, valueItem);
        timeZoneList.setAdapter(adapter);

        // Falls back to row 0 when the stored zone is missing, so a row is always marked checked
        // and scrolled to.
        selectedIndex = findSelectedIndex(zones);

        timeZoneList.setSelection(selectedIndex);
        timeZoneList.setOnItemClickListener(this);

        Button btnCancel = (Button) timeZoneLayout.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still triggers a sync of the currently stored home zone before closing.
                SettingsSyncManager.getInstance().syncHomeTimeZone();
                dialog.dismiss();
                refreshTimeTexts();
            }
        });
    }

    /**
     * Walks the children of the root element in R.xml.timezones; each <timezone> element gives its
     * first attribute as the id and its text as the display name. Parse or read errors are logged
     * and whatever was collected so far is returned.
     */
    private static List<HashMap<String, Object>> loadTimeZones(Context mContext) {
        Log.i("timezonetest", "getZones");
        List<HashMap<String, Object>> zones = new ArrayList<HashMap<String, Object>>();

        // One instant for all entries, so each offset (including daylight saving) is taken at the
        // same moment.
        long when = Calendar.getInstance().getTimeInMillis();

        XmlResourceParser xrp = null;
        try {
            xrp = mContext.getResources().getXml(R.xml.timezones);
            // Skips to the root element's start tag; the following next() moves to its first
            // child.
            while (xrp.next() != XmlResourceParser.START_TAG) {
                continue;
            }
            xrp.next();
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    // Reaching END_DOCUMENT while searching for the next element ends the walk and
                    // returns the list; the finally block still closes the parser.
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return zones;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("timezone")) {
                    String id = xrp.getAttributeValue(0);
                    // nextText leaves the parser on this element's END_TAG, so the skip loop below
                    // stops at once.
                    String displayName = xrp.nextText();
                    addTimeZone(zones, id, displayName, when);
                }
                // For other elements this moves to the first END_TAG it meets, then next() steps
                // past it.
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
            xrp.close();
        } catch (XmlPullParserException xppe) {
            Log.e(TIME_ZONE_FRAGMENT_TAG, "Ill-formatted timezones.xml file");
        } catch (IOException ioe) {
            Log.e(TIME_ZONE_FRAGMENT_TAG, "Unable to read timezones.xml file");
        } finally {
            if (xrp != null) {
                xrp.close();
            }
        }

        Log.i("timezonetest", "mTimeZoneData length = " + zones.size());

        Iterator<HashMap<String, Object>> it = zones.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> m = it.next();
            Log.i("timezonetest", "KEY_DISPLAYNAME = " + m.get("name"));
        }
        return zones;
    }

    /**
     * Builds a label such as "GMT+5:30 " plus the display name and appends a map with the id, that
     * label and the raw offset in milliseconds. An id TimeZone does not recognise resolves to GMT,
     * giving offset 0.
     */
    private static void addTimeZone(List<HashMap<String, Object>> zones, String id, String displayName, long when) {
        HashMap<String, Object> h = new HashMap<String, Object>();
        TimeZone tz = TimeZone.getTimeZone(id);

        // Offset in ms at the given instant, including daylight saving, e.g. 19800000 for a +5:30
        // zone.
        int offset = tz.getOffset(when);
        int p = Math.abs(offset);
        StringBuilder name = new StringBuilder();
        name.append("GMT");

        if (offset < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        // Hours are not zero-padded: 19800000 / 3600000 = 5, giving "GMT+5:".
        name.append(p / 3600000);
        name.append(':');

        // 19800000 / 60000 = 330 minutes, 330 % 60 = 30; a value of 0 is padded to "00", so a
        // one-hour offset reads "GMT+1:00".
        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            name.append('0');
        }
        name.append(min);
        Log.i("gmttest", id + " : " + name.toString());

        name.append(" ").append(displayName);

        h.put("id", id);
        h.put("name", name.toString());
        // Stored as an Integer so OffsetComparator can compare it as a Comparable.
        h.put("offset", offset);
        zones.add(h);
    }

    /**
     * Draws each zone as a label with a radio button and reads the enclosing fragment's
     * selectedIndex, timeZoneList and dialog, so it only works inside a live picker.
     */
    public class TimeZoneAdapter extends SimpleAdapter {
        private Context context;
        private List<HashMap<String, Object>> zones;
        private int layoutResourceId;

        public TimeZoneAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from,
                               int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.zones = data;
            this.layoutResourceId = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i("timezonetest", "getView position = " + position);
            // convertView is always replaced by a fresh inflation, so each row's button state
            // comes only from selectedIndex below.
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, null);

            TextView timeZoneValue = (TextView) convertView.findViewById(R.id.time_zone_value);
            String displayName = (String) zones.get(position).get("name");
            timeZoneValue.setText(displayName);

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            radioButton.setFocusable(false);
            // The button's id is its list position; the click handlers look buttons up again with
            // findViewById(position).
            radioButton.setId(position);
            // The checked state is set before the listener is attached, so drawing a row never
            // fires a selection.
            radioButton.setChecked(false);
            if (selectedIndex == position) {
                radioButton.setChecked(true);
            }
            // A check on any row unchecks the previously selected visible button, saves the new
            // zone id, syncs it, closes the dialog and redraws the labels.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        if (selectedIndex != -1) {
                            int firstVisiblePosition = timeZoneList.getFirstVisiblePosition();
                            // Child index of the old row among visible rows; e.g. selectedIndex 12
                            // with first visible 10 is child 2, while a negative value means it
                            // has scrolled above the view.
                            int offset = selectedIndex - firstVisiblePosition;
                            if (offset >= 0) {
                                View previousRow = timeZoneList.getChildAt(offset);
                                if (previousRow != null) {
                                    RadioButton previousButton = (RadioButton) previousRow.findViewById(selectedIndex);
                                    if (previousButton != null) {
                                        previousButton.setChecked(false);
                                    }
                                }
                            }
                        }
                        // Uses the button id, which equals its list position, to pick the zone.
                        selectedIndex = button.getId();
                        WearableSettings.getInstance(context).setHomeTimeZoneId(
                                (String) zones.get(selectedIndex).get("id"));
                        SettingsSyncManager.getInstance().syncHomeTimeZone();
                        dialog.dismiss();
                        refreshTimeTexts();
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Compares two zone maps by the value under key; null or non-Comparable values sort after real
     * ones, and two such values count as equal.
     */
    private static class OffsetComparator implements Comparator {
        private String key;

        public OffsetComparator(String key) {
            this.key = key;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareOffsets((HashMap<?, ?>) o1, (HashMap<?, ?>) o2);
        }

        public int compareOffsets(HashMap<?, ?> item1, HashMap<?, ?> item2) {
            // Extract the values that we'll compare.
            Object o1 = item1.get(key);
            Object o2 = item2.get(key);

            // Push items with missing values to the end of the list
            if (!isComparable(o1)) {
                // Missing o1 goes after a present o2 (1); both missing are equal (0).
                return isComparable(o2) ? 1 : 0;
            } else if (!isComparable(o2)) {
                return -1;
            }

            // Both are Comparable here
            Comparable c1 = (Comparable) o1;
            Comparable c2 = (Comparable) o2;
            return c1.compareTo(c2);
        }

        private boolean isComparable(Object o) {
            return (o != null) && (o instanceof Comparable);
        }

    }

    // Returns the list position of the home time zone, or 0 if it is not in the list
    private int findSelectedIndex(List<HashMap<String, Object>> zones) {
        // Returned unchanged when the stored id is not found, so the first row is used.
        int selectedIndex = 0;
        String key = WearableSettings.getInstance(getActivity()).getHomeTimeZoneId();
        // This sentinel means no home zone was chosen; the device's default zone id stands in.
        if (key.equals("home_time_zone_id_invalid")) {
            key = TimeZone.getDefault().getID();
        }
        int index = -1;
        for (int i = 0; i < zones.size(); i++) {
            if (key.equals(zones.get(i).get("id"))) {
                index = i;
                break;
            }
        }
        if (-1 == index) {
            Log.i(TIME_ZONE_FRAGMENT_TAG, "KEY ID is not in the list");
        } else {
            selectedIndex = index;
        }

        return selectedIndex;
    }

    /**
     * Returns the "name" label of the matching zone, the device default when the sentinel is
     * passed, or "" when the id is absent from the list.
     */
    private String getZoneName(List<HashMap<String, Object>> zones, String key) {
        String zoneName = "";
        if (key.equals("home_time_zone_id_invalid")) {
            key = TimeZone.getDefault().getID();
        }
        for (int i = 0; i < zones.size(); i++) {
            if (key.equals(zones.get(i).get("id"))) {
                return (String) zones.get(i).get("name");
            }
        }

        return zoneName;
    }

    /**
     * Reads the zone directly from TimeZone, so it works even if the id is not in zones; the list
     * argument is not consulted.
     */
    private String getZoneTime(List<HashMap<String, Object>> zones, String key) {
        String keyTimeZone = key;
        if (key.equals("home_time_zone_id_invalid")) {
            keyTimeZone = TimeZone.getDefault().getID();
        }

        long when = Calendar.getInstance().getTimeInMillis();
        TimeZone tz = TimeZone.getTimeZone(keyTimeZone);

        return formatDateTime(getActivity(), when, tz);
    }

    /**
     * Builds a SimpleDateFormat pattern from the system date-format setting with its dashes
     * replaced by separators chosen per pattern or language, then appends a 12- or 24-hour time. A
     * null or empty setting, or any exception, falls back to the locale's medium date and short
     * time style.
     */
    public static String formatDateTime(Context context, long when, TimeZone timeZone) {

        String skeleton = null;
        String ruLanguage="ru";
        String deLanguage="de";
        String csLanguage="cs";
        String hrLanguage="hr";
        String huLanguage="hu";
        String plLanguage="pl";
        String roLanguage="ro";
        String skLanguage="sk";
        String slLanguage="sl";
        String bgLanguage="bg";
        String srLanguage="sr";
        String languages[]=new String[]{ruLanguage, deLanguage, csLanguage, hrLanguage, huLanguage,
            plLanguage, roLanguage, skLanguage, slLanguage, bgLanguage, srLanguage};
        String timeStr = null;
        try {
            // May be null or empty when the user never set a date format; both cases skip to the
            // fallback below.
            String settingDateFormat = Settings.System.getString(context.getContentResolver(),Settings.System.DATE_FORMAT);
            Log.d(TIME_ZONE_FRAGMENT_TAG,"Settings.System.DATE_FORMAT:"+settingDateFormat);
            if(settingDateFormat!=null && !settingDateFormat.equals("")) {
                int index_d=settingDateFormat.indexOf("d");
                int index_dd=settingDateFormat.indexOf("dd");
                int index_MM=settingDateFormat.indexOf("MM");
                int index_yyyy=settingDateFormat.indexOf("yyyy");
                int index_MMM=settingDateFormat.indexOf("MMM");
                int index_EE=settingDateFormat.indexOf("EE");
                // Only patterns with "MMM" after the start take this branch; one starting with
                // "MMM" goes to the language rules.
                if((index_MMM)>0){
                    if(index_yyyy==0){
                        // Year first: first two dashes become spaces, a third becomes a comma,
                        // e.g. "yyyy-MMM-dd" gives "yyyy MMM dd".
                        skeleton = settingDateFormat.replaceFirst("-"," ").replaceFirst("-"," ").replaceFirst("-",",");
                    } else if ( index_EE == 0 ) {
                        // Weekday first: the first dash becomes a comma, e.g. "EE-MMM-d-yyyy"
                        // gives "EE,MMM d,yyyy", and "EE-d-MMM-yyyy" (month after day) gives "EE,d
                        // MMM yyyy".
                        String weekdaySeparated = settingDateFormat.replaceFirst("-",",");
                        if (index_MMM >= index_d && index_MMM >= index_dd) {
                            skeleton = weekdaySeparated.replaceAll("-", " ");
                        } else {
                            skeleton = weekdaySeparated.replaceFirst("-"," ").replaceFirst("-",",");
                        }
                    } else {
                        // Any other month-name pattern, e.g. "dd-MMM-yyyy", becomes "dd MMM yyyy".
                        skeleton = settingDateFormat.replaceAll("-", " ");
                    }
                }else{
                    // Numeric-month patterns take their separator from the default locale's
                    // language (and region for Chinese).
                    String languageSw = Locale.getDefault().getLanguage();
                    String regionSw  = Locale.getDefault().getCountry().toLowerCase();
                    Log.d(TIME_ZONE_FRAGMENT_TAG,"languageDefault: "+languageSw+",Country: "+regionSw);
                    languageSw = languageSw.toLowerCase();
                    Log.d(TIME_ZONE_FRAGMENT_TAG,"languageSw: "+languageSw);
                    if (languageSw != null){
                        boolean isDotLanguage = false;
                        for (int i=0;i<languages.length;i++) {
                            if (languages[i].equals(languageSw)) {
                                isDotLanguage = true;
                            }
                        }
                        // Languages listed above use dots, e.g. "dd-MM-yyyy" gives "dd.MM.yyyy".
                        if (isDotLanguage == true) {
                            skeleton = settingDateFormat.replaceAll("-", ".");
                        } else {
                            // Dutch and Chinese in China keep the dashes; Turkish uses spaces.
                            if((languageSw != null) && (languageSw.equals("nl") )){
                                skeleton = settingDateFormat;
                            } else if((languageSw != null) && languageSw.equals("zh")
                                    && (regionSw != null) && regionSw.equals("cn")) {
                                skeleton = settingDateFormat;
                            } else {
                                if((languageSw != null) && languageSw.equals("tr") ) {
                                    skeleton = settingDateFormat.replaceAll("-", " ");
                                } else {
                                    // All other languages use slashes, e.g. "MM-dd-yyyy" gives
                                    // "MM/dd/yyyy".
                                    skeleton = settingDateFormat.replaceAll("-", "/");
                                }
                            }
                        }
                    }else{
                        skeleton = settingDateFormat.replaceAll("-", "/");
                    }
                }
                // Follows the device's 24-hour setting, e.g. "MM/dd/yyyy hh:mm a" when it is off.
                if (DateFormat.is24HourFormat(context)) {
                    skeleton = skeleton + " HH:mm";
                } else {
                    skeleton = skeleton + " hh:mm a";
                }

                Log.d(TIME_ZONE_FRAGMENT_TAG,"Settings.System.DATE_FORMAT:"+skeleton+","+index_yyyy+","+index_MMM+","+index_d);
                // Formats in the default locale but in the requested zone, so the home zone's
                // wall-clock time is shown.
                SimpleDateFormat sdf = new SimpleDateFormat(skeleton,Locale.getDefault());
                sdf.setTimeZone(timeZone);
                timeStr = sdf.format(new Date(when));
            }
        } catch (Exception e) {
            // An invalid pattern throws from the SimpleDateFormat constructor; clearing the result
            // sends it to the fallback.
            timeStr = null;
        }
        // The fallback also runs when the setting was empty and no pattern was built.
        if (timeStr==null || (timeStr!=null && timeStr.equals(""))) {
            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
            SimpleDateFormat sdf = (SimpleDateFormat) df;
            sdf.setTimeZone(timeZone);
            timeStr = sdf.format(new Date(when));
        }
        Log.d(TIME_ZONE_FRAGMENT_TAG," timeStr: "+timeStr);
        return timeStr;
    }

    /**
     * Sets the local zone label, the home zone label and the home zone's date and time; an id
     * missing from zones shows an empty label.
     */
    private void refreshTimeTexts() {
        localTimeText.setText(getZoneName(zones, TimeZone.getDefault().getID()));
        homeTimeGmtText.setText(getZoneName(zones, WearableSettings.getInstance(getActivity()).getHomeTimeZoneId()));
        homeTimeText.setText(getZoneTime(zones, WearableSettings.getInstance(getActivity()).getHomeTimeZoneId()));
    }

    /**
     * Row clicks reach here because the radio button is made non-focusable; checking the row's
     * button fires its listener, which saves the choice.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the already selected row skips the uncheck; its button is already checked, so
        // setChecked(true) changes nothing and the dialog stays open.
        if (selectedIndex != -1 && (selectedIndex != position)) {
            int firstVisiblePosition = timeZoneList.getFirstVisiblePosition();
            int offset = selectedIndex - firstVisiblePosition;
            // Only a row still on screen is unchecked; getChildAt returns null past the visible
            // children.
            if (offset >= 0) {
                View previousRow = timeZoneList.getChildAt(offset);
                if (previousRow != null) {
                    RadioButton previousButton = (RadioButton) previousRow.findViewById(selectedIndex);
                    if (previousButton != null) {
                        previousButton.setChecked(false);
                    }
                }
            }
        }
        // Finds the button by its position-based id set in getView.
        RadioButton radioButton = (RadioButton) view.findViewById(position);
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

}
