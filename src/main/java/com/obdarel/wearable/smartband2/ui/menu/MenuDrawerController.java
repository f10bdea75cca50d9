/*
 * Builds and runs the side navigation drawer for the activity given to the constructor. setupViews
 * must be called once the activity's content view holds the drawer views. It sets the drawer panel
 * to the screen width less 56 dp, wires click handlers on the header (user icon, nickname) and on
 * five menu rows, and paints their first state. Each row that navigates starts its target with
 * SINGLE_TOP and CLEAR_TOP unless the host already is that class, then closes the drawer. Every
 * drawer open re-runs the update methods, which read login state, profile prefs, an icon file and
 * the BLE state to refresh the header and highlight the row matching the host's class.
 */
package com.obdarel.wearable.smartband2.ui.menu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.activities.CloudLoginActivity;
import com.obdarel.wearable.smartband2.ui.activities.HelpOptionsActivity;
import com.obdarel.wearable.smartband2.ui.activities.MeActivity;
import com.obdarel.wearable.smartband2.ui.activities.PersonalInfoActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.io.File;

/**
 * For handling the DrawerLayout menu of an activity.
 */
public class MenuDrawerController {

    /**
     * The view fields stay null until setupViews looks them up; the setMenu and update methods
     * check each one for null before touching it.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout menuListDrawer;
    private RelativeLayout mainMenuList;

    /**
     * Host activity; its exact class decides which row is highlighted, whether a tap navigates at
     * all, and whether the host is finished after navigating.
     */
    private Activity activity;
    /**
     * Found by the same id as menuListDrawer, so it is the same view; it is the argument to every
     * isDrawerOpen, openDrawer and closeDrawer call.
     */
    private View drawerView;

    private RelativeLayout dashboardLayout;
    private ImageView dashboardIcon;
    private TextView dashboardText;

    private RelativeLayout recentLayout;
    private ImageView timelineIcon;
    private TextView timelineText;

    private RelativeLayout meLayout;
    private ImageView meIcon;
    private TextView meText;

    private RelativeLayout watchLayout;
    /**
     * Public, like the three header fields below; setMenuWatchView replaces its image on every
     * drawer open, so an image set from outside lasts only until the next open.
     */
    public ImageView watchIcon;
    private TextView watchText;

    private RelativeLayout helpLayout;
    private ImageView helpIcon;
    private TextView helpText;

    public ImageView userIcon;
    public TextView userName;
    public TextView userNickname;

    /**
     * Read only by the main_menu_list click handler; the row handlers and the drawer listener
     * never check it.
     */
    private boolean drawerEnabled = true;

    /**
     * Stores the host only; no view is looked up until setupViews runs.
     */
    public MenuDrawerController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the value it just stored, so the result always equals enable.
     */
    public boolean setDrawerEnabled(boolean enable) {
        drawerEnabled = enable;
        return drawerEnabled;
    }

    /**
     * init view
     */
    public void setupViews() {
        Log.i("MenuList", "---setupViews---");
        // The panel is found first because its width is fixed before any listener is attached.
        menuListDrawer = (LinearLayout) activity.findViewById(R.id.menu_list_drawer);
        ViewGroup.LayoutParams ls = menuListDrawer.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's size in pixels; only widthPixels feeds the drawer
        // width, and H is only logged.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int H = dm.heightPixels;
        int W = dm.widthPixels;
        Log.i("charlie", "H = " + H + " W = " + W);
        // The 56 dp gap is turned into pixels so the drawer leaves that strip of the screen
        // uncovered on every density.
        float drawerMargin = WearableApplication.dpToPx(56);
        Log.i("charlie", "index = " + drawerMargin);
        // The cast drops any fraction: with W = 1080 and drawerMargin = 147.5, the width becomes
        // 932.
        int DrawerWindth = (int) (W - drawerMargin);
        ls.width = DrawerWindth;
        // The width was changed on the existing params object; setLayoutParams hands it back so
        // the view is laid out again with it.
        menuListDrawer.setLayoutParams(ls);

        // The click handlers below read this field when tapped, not when created, so it only has
        // to be set before the first tap.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.flip_drawer_layout);
        // The onDrawerOpened callback re-reads the header and the item highlights. A new icon file, a
        // login change or a BLE state change then shows up without recreating the activity.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Log.i("MenuList", "---onDrawerOpened---");
                updateUserIcon();
                updateUserNickname();
                updateUserName();
                updateMenuItems();
            }
        });
        drawerView = activity.findViewById(R.id.menu_list_drawer);
        mainMenuList = (RelativeLayout) activity.findViewById(R.id.main_menu_list);
        // Tapping main_menu_list toggles the drawer: open closes it, closed opens it, and with
        // drawerEnabled false the tap does nothing.
        mainMenuList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerEnabled) {
                    if (drawerLayout.isDrawerOpen(drawerView)) {
                        drawerLayout.closeDrawer(drawerView);
                    } else {
                        drawerLayout.openDrawer(drawerView);
                    }
                }
            }
        });

        userIcon = (ImageView) activity.findViewById(R.id.user_icon_image);
        // Called right after the lookup so the header shows the icon before the drawer is first
        // opened.
        updateUserIcon();
        userIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Class.equals is an exact match, so a subclass of PersonalInfoActivity would
                // still start a new one; when the host is the target, only the drawer closes.
                if (!activity.getClass().equals(
                        PersonalInfoActivity.class)) {
                    Intent intent = new Intent(activity.getApplicationContext(), PersonalInfoActivity.class);
                    // setFlags replaces any flags on the intent; with CLEAR_TOP and SINGLE_TOP, an
                    // instance already in the task has the activities above it cleared and
                    // receives this intent rather than a new instance being made.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                // Runs in both branches, so the drawer also closes when the tap led nowhere.
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });
        userNickname = (TextView) activity.findViewById(R.id.user_nickname_text);
        updateUserNickname();
        userNickname.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This branches on the same CloudRequest.isLoggedIn() test as updateUserNickname(). While
                // it is false, the nickname shows the login prompt and a tap opens
                // CloudLoginActivity.
                if (CloudRequest.isLoggedIn()) {
                    if (!activity.getClass().equals(PersonalInfoActivity.class)) {
                        Intent intent = new Intent(activity.getApplicationContext(), PersonalInfoActivity.class);
                        intent.setFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                } else {
                    // The login screen gets only NO_ANIMATION through addFlags, not the SINGLE_TOP
                    // and CLEAR_TOP pair the other targets use.
                    Intent intent = new Intent(activity.getApplicationContext(), CloudLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                }

                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });
        userName = (TextView) activity.findViewById(R.id.user_name_text);
        // The full user name gets no click handler; only the icon and the nickname react to taps.
        updateUserName();

        dashboardLayout = (RelativeLayout) activity.findViewById(R.id.menu_list_dashboard_layout);
        dashboardIcon = (ImageView) activity.findViewById(R.id.menu_dashboard_icon);
        dashboardText = (TextView) activity.findViewById(R.id.menu_dashboard_text);
        dashboardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the Me, Watch and Help rows, this row never finishes the host after
                // starting MoveActivity.
                if (!activity.getClass()
                        .equals(MoveActivity.class)) {
                    Intent intent = new Intent(activity.getApplicationContext(), MoveActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        recentLayout = (RelativeLayout) activity.findViewById(R.id.menu_list_recent_layout);
        timelineIcon = (ImageView) activity.findViewById(R.id.menu_timeline_icon);
        timelineText = (TextView) activity.findViewById(R.id.menu_timeline_text);
        // This row starts no activity; a tap only closes the drawer if it is open.
        recentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        meLayout = (RelativeLayout) activity.findViewById(R.id.menu_list_me_layout);
        meIcon = (ImageView) activity.findViewById(R.id.menu_me_icon);
        meText = (TextView) activity.findViewById(R.id.menu_me_text);
        meLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!activity.getClass().equals(MeActivity.class)) {
                    Intent intent = new Intent(activity.getApplicationContext(), MeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    // Called only after starting a different activity. For example, tapping Me
                    // from WatchActivity starts MeActivity and finishes WatchActivity, while
                    // tapping it from MoveActivity leaves MoveActivity running.
                    finishUnlessMoveActivity();
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        watchLayout = (RelativeLayout) activity.findViewById(R.id.menu_list_watch_layout);
        watchIcon = (ImageView) activity.findViewById(R.id.menu_watch_icon);
        watchText = (TextView) activity.findViewById(R.id.menu_watch_text);
        watchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!activity.getClass().equals(WatchActivity.class)) {
                    Intent intent = new Intent(activity.getApplicationContext(), WatchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    finishUnlessMoveActivity();
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        helpLayout = (RelativeLayout) activity.findViewById(R.id.menu_list_help_layout);
        helpIcon = (ImageView) activity.findViewById(R.id.menu_help_icon);
        helpText = (TextView) activity.findViewById(R.id.menu_help_text);
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!activity.getClass().equals(
                        HelpOptionsActivity.class)) {
                    Intent intent = new Intent(activity.getApplicationContext(), HelpOptionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    finishUnlessMoveActivity();
                }
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                }
            }
        });

        // Paints the highlight once at setup; later refreshes come from onDrawerOpened.
        updateMenuItems();
    }

    /**
     * Finishes the host unless it is exactly MoveActivity; the three callers invoke it only right
     * after startActivity.
     */
    private void finishUnlessMoveActivity() {
        if (!activity.getClass().equals(MoveActivity.class)) {
            activity.finish();
        }
    }

    /**
     * Refreshes the highlight state of all menu items.
     */
    private void updateMenuItems() {
        // Each call touches only its own row's three views, so the order of the five calls has no
        // effect on the result.
        setMenuDashboardView();
        setMenuTimeLineView();
        setMenuMeView();
        setMenuWatchView();
        setMenuHelpView();
    }

    /**
     * Highlights the dashboard item when the current activity is MoveActivity.
     */
    private void setMenuDashboardView() {
        if (activity.getClass().equals(MoveActivity.class)) {
            if (dashboardLayout != null) {
                // Selected look: a solid background color, the pressed icon and the selected text
                // color, all set as plain values rather than state lists.
                dashboardLayout.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_bg));
            }

            if (dashboardIcon != null) {
                dashboardIcon.setImageResource(R.drawable.home_menu_pressed);
            }

            if (dashboardText != null) {
                dashboardText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (dashboardLayout != null) {
                // Unselected look: the background becomes a drawable resource and the text gets a
                // ColorStateList, so the row can change color by state.
                dashboardLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (dashboardIcon != null) {
                dashboardIcon.setImageResource(R.drawable.drawer_dashboard_icon);
            }
            if (dashboardText != null) {
                // The color list is parsed from XML on every call; the parser is closed in finally
                // whether parsing worked or not, and on failure the error is only logged and the
                // text keeps its old color.
                XmlResourceParser parser = activity.getApplicationContext().getResources().getXml(R.drawable.drawer_item_text_color);
                try {
                    ColorStateList colors = ColorStateList.createFromXml(
                            activity.getApplicationContext().getResources(), parser);
                    dashboardText.setTextColor(colors);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuDashboardView :" + e);
                } finally {
                    parser.close();
                }
            }
        }
    }

    /**
     * Has no selected branch: the timeline row always gets the unselected look, whatever the host
     * class is.
     */
    private void setMenuTimeLineView() {
        if (recentLayout != null) {
            recentLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
        }

        if (timelineIcon != null) {
            timelineIcon.setImageResource(R.drawable.drawer_timeline_icon);
        }

        if (timelineText != null) {
            XmlResourceParser parser = activity.getApplicationContext().getResources().getXml(R.drawable.drawer_item_text_color);
            try {
                ColorStateList colors = ColorStateList.createFromXml(
                        activity.getApplicationContext().getResources(), parser);
                timelineText.setTextColor(colors);
            } catch (Exception e) {
                Log.i("MenuList", "setMenuTimeLineView :" + e);
            } finally {
                parser.close();
            }
        }
    }

    private void setMenuMeView() {
        // Same selected and unselected looks as the dashboard row, keyed on MeActivity.
        if (activity.getClass().equals(MeActivity.class)) {
            if (meLayout != null) {
                meLayout.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_bg));
            }

            if (meIcon != null) {
                meIcon.setImageResource(R.drawable.me_pressed);
            }

            if (meText != null) {
                meText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (meLayout != null) {
                meLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }

            if (meIcon != null) {
                meIcon.setImageResource(R.drawable.drawer_me_icon);
            }

            if (meText != null) {
                XmlResourceParser parser = activity.getApplicationContext().getResources().getXml(R.drawable.drawer_item_text_color);
                try {
                    ColorStateList colors = ColorStateList.createFromXml(
                            activity.getApplicationContext().getResources(), parser);
                    meText.setTextColor(colors);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuMeView :" + e);
                } finally {
                    parser.close();
                }
            }
        }
    }

    private void setMenuWatchView() {
        // The icon depends on two tests, the host class and the BLE state. For example, host
        // WatchActivity with STATE_ON gives watch_pressed, while any other host with the adapter
        // off gives drawer_watch_dis_icon.
        if (activity.getClass().equals(WatchActivity.class)) {
            if (watchLayout != null) {
                watchLayout.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_bg));
            }
            if (watchIcon != null) {
                // Only STATE_ON counts as connected; STATE_TURNING_ON, STATE_TURNING_OFF and
                // STATE_OFF all pick the disconnected icon.
                if (BleStateManager.getInstance().getBleState() == BluetoothAdapter.STATE_ON) {
                    watchIcon.setImageResource(R.drawable.watch_pressed);
                } else {
                    watchIcon.setImageResource(R.drawable.watch_disconnected_pressed);
                }
            }
            if (watchText != null) {
                watchText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (watchLayout != null) {
                watchLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }
            if (watchIcon != null) {
                if (BleStateManager.getInstance().getBleState() == BluetoothAdapter.STATE_ON) {
                    watchIcon.setImageResource(R.drawable.drawer_watch_icon);
                } else {
                    watchIcon.setImageResource(R.drawable.drawer_watch_dis_icon);
                }
            }
            if (watchText != null) {
                XmlResourceParser parser = activity.getApplicationContext().getResources().getXml(R.drawable.drawer_item_text_color);
                try {
                    ColorStateList colors = ColorStateList.createFromXml(
                            activity.getApplicationContext().getResources(), parser);
                    watchText.setTextColor(colors);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuWatchView :" + e);
                } finally {
                    parser.close();
                }
            }
        }
    }

    private void setMenuHelpView() {
        // Same selected and unselected looks as the dashboard row, keyed on HelpOptionsActivity.
        if (activity.getClass().equals(HelpOptionsActivity.class)) {
            if (helpLayout != null) {
                helpLayout.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_bg));
            }

            if (helpIcon != null) {
                helpIcon.setImageResource(R.drawable.help_menu_pressed);
            }

            if (helpText != null) {
                helpText.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.drawer_item_selected_text));
            }
        } else {
            if (helpLayout != null) {
                helpLayout.setBackgroundResource(R.drawable.menu_list_drawer_bg);
            }

            if (helpIcon != null) {
                helpIcon.setImageResource(R.drawable.drawer_help_icon);
            }

            if (helpText != null) {
                XmlResourceParser parser = activity.getApplicationContext().getResources().getXml(R.drawable.drawer_item_text_color);
                try {
                    ColorStateList colors = ColorStateList.createFromXml(
                            activity.getApplicationContext().getResources(), parser);
                    helpText.setTextColor(colors);
                } catch (Exception e) {
                    Log.i("MenuList", "setMenuHelpView :" + e);
                } finally {
                    parser.close();
                }
            }
        }
    }

    private void updateUserIcon() {
        if (userIcon != null) {
            // The icon is read from the app's private files directory, under the file name
            // CloudLoginState gives for the current login.
            String iconFileName = activity.getFilesDir() + File.separator
                    + CloudLoginState.getIconFileName();
            Bitmap bitmap = null;
            File file = new File(iconFileName);
            // A missing file skips decoding; decodeFile returns null for data it cannot decode, so
            // both cases end in the user_pic fallback below.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(iconFileName);
            }
            if (bitmap != null) {
                userIcon.setImageBitmap(bitmap);
            } else {
                userIcon.setImageResource(R.drawable.user_pic);
            }
        }
    }

    private void updateUserName() {
        if (userName != null) {
            // Shown only when CloudRequest.isLoggedIn() holds and the login is not third-party. Otherwise
            // it is GONE, so it takes no space in the header.
            if (CloudRequest.isLoggedIn() && !CloudLoginPrefs.getInstance(activity).isThirdPartyLogin()) {
                userName.setText(CloudRequest.getUserName());
                userName.setVisibility(View.VISIBLE);
            } else {
                userName.setVisibility(View.GONE);
            }
        }
    }

    private void updateUserNickname() {
        if (userNickname != null) {
            // Logged in shows the name from ProfilePrefs, with the visitor string passed to
            // getName; logged out shows the login prompt string in its place.
            if (CloudRequest.isLoggedIn()) {
                ProfilePrefs prefs = ProfilePrefs.getInstance(activity);
                String nickName = prefs.getName(activity.getResources().
                        getString(R.string.str_username_vistor));
                userNickname.setText(nickName);
            } else {
                userNickname.setText(activity.getString(R.string.menu_str_login));
            }
        }
    }
}
