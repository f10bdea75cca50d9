/*
 * Runs the main dashboard screen. It has four bottom tabs backed by a cache of fragments, a
 * time-line scroll bar, a header that switches between a menu mode and a back mode, and a popup
 * holding goal and share items. Every tab change goes through setTabSelection, whether it comes
 * from a tab tap, a horizontal swipe caught in dispatchTouchEvent, or a tab index restored from
 * saved state. That method adds fragments lazily, hides the old fragment, shows the new one, and
 * restyles colours, icons and the header to match. The fields currentFragment and currentTab are
 * shared by the broadcast receiver, the two Runnables, the touch code and the header logic, and
 * most of that code branches on the current fragment's type. A receiver registered in onCreate and
 * unregistered in onDestroy reacts to Bluetooth, device, sync and clock events. A MainHandler runs
 * the goal check posted one second after each resume and handles the cloud messages it is sent.
 */
package com.obdarel.wearable.ui.activitys;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.ActivityTracker;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.cloud.CloudGoogleFitRequest;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudProfileRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSessionUtil;
import com.obdarel.wearable.smartband2.cloud.CloudTargetManager;
import com.obdarel.wearable.smartband2.googleFit.GoogleAccountStore;
import com.obdarel.wearable.smartband2.goal.IncreaseGoalActivity;
import com.obdarel.wearable.smartband2.ota.FotaChecker;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.NewGoalsSetActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.menu.MenuDrawerController;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.FontHelper;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.ui.dashboard.DashboardFragment;
import com.obdarel.wearable.ui.dashboard.DashboardFragment.SummaryType;
import com.obdarel.wearable.ui.dashboard.HeartRateHistoryFragment;
import com.obdarel.wearable.ui.dashboard.HistoryCallback;
import com.obdarel.wearable.ui.dashboard.HistoryFragment;
import com.obdarel.wearable.ui.dashboard.TimelineFragment;
import com.obdarel.wearable.ui.views.DashboardHorizontalScrollView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so the summary tab views built in addSummaryTabs can use the
 * activity itself as their click listener, which routes into onTabSelectionClick.
 */
public class MoveActivity extends BasePermissionActivity implements View.OnClickListener {

    private final static String TAG = "Move/" + MoveActivity.class.getSimpleName() + "Tag";
    /**
     * Created in onCreate, where its constructor registers it for six actions. onDestroy
     * unregisters it before any views are cleared.
     */
    private ActionReceiver connectionReceiver;
    /**
     * A MainHandler built in onCreate. Besides numbered messages, it carries the delayed
     * tab-switch retry, the deferred fragment creation and the goal check posted in onResume.
     */
    private Handler handler;
    private Context appContext;
    private TextView titleView;
    private ImageButton menuButton;
    private RelativeLayout mainLayout;
    private ViewGroup menuListLayout;
    private ImageView gotoTodayIcon;
    private ImageView connectStatusIcon;
    private ImageView summaryShadow;
    private LinearLayout summaryLayout, summaryLayoutSecond;
    /**
     * mainHeight, summaryHeight and headHeight stay 0 until updateHeader first reads a non-zero
     * measured height. After that they hold the unshrunk sizes, which are used to restore the
     * sleep tab layout.
     */
    private int screenWidth, screenHeight, mainHeight, summaryHeight, headHeight;
    /**
     * The pitch_on indicator of the summary tab marked last. onTabSelectionClick hides it before
     * marking another.
     */
    private View selectedTabMarker;
    /**
     * Maps tab index 0 to 3 to that tab's icon view. It is filled in addSummaryTabs and updated by
     * setTabSelection.
     */
    private HashMap<Integer, ImageView> tipImages;
    private FrameLayout headAndTagLayout;
    private View timeLineLayout;
    private DashboardHorizontalScrollView timeLineScrollView;
    private MenuDrawerController menuController;
    private GoogleAccountStore googleFitClient;
    private ImageView sleepGoalIcon;
    private SharePopupMenu shareHelper;

    /**
     * These arrays are indexed by tab number. Tabs 0 and 3 both map to DashboardFragment, and
     * setTabSelection always shows container 0 for tab 3, never container 4.
     */
    private final int[] tabContainerIds = {R.id.fragment_container1, R.id.fragment_container2,
            R.id.fragment_container3, R.id.fragment_container4};
    /**
     * Because fragmentCache is keyed by class, tabs 0 and 3 share one DashboardFragment instance.
     */
    private final Class[] tabFragmentClasses = {DashboardFragment.class, TimelineFragment.class,
            HeartRateHistoryFragment.class, DashboardFragment.class};
    /**
     * tabIcons is the set drawn on the active tab and tabIconsSelected is drawn on the inactive
     * ones, as addSummaryTabs and setTabSelection use them.
     */
    private final int[] tabIcons = {R.drawable.tab_home, R.drawable.tab_time_line, R.drawable.tab_heart, R.drawable.tab_sleep};
    private final int[] tabIconsSelected = {R.drawable.tab_home1, R.drawable.tab_time_line1, R.drawable.tab_heart1, R.drawable.tab_sleep1};
    private Fragment currentFragment;
    private int currentTab;
    /**
     * wasShowingHistory stores the time line's history flag at the moment the heart-rate tab is
     * entered.
     */
    private boolean pendingRefresh = false, wasShowingHistory = false;
    /**
     * Stays null until initFragments runs. onResume treats null as a sign that fragments were
     * never built, and then calls setTabSelection.
     */
    private Map<Class, Fragment> fragmentCache;

    /**
     * Reloaded by loadSportSum before each goal check. getLast7DaysAverage reads it and returns 0
     * if reading it throws.
     */
    private SportSummary sportSum = null;
    /**
     * Set in onSaveInstanceState and cleared in onResume. setTabSelection and createFragment start
     * no fragment transaction while it is true, because committing after the state is saved throws
     * IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * While a freshly added fragment is attaching, tabSwitchPending drops further setTabSelection
     * calls. The 200 ms retry then selects pendingTab, which holds the most recent requested
     * index.
     */
    private boolean tabSwitchPending = false;
    private int pendingTab = 0;
    private float touchDownX, touchDownY, touchUpX, touchUpY;
    /**
     * A soft reference, so the system may reclaim the arrow drawable under memory pressure.
     * tintArrowIcon reloads it when the reference has been cleared.
     */
    private SoftReference<Drawable> arrowDrawableCache;

    /**
     * Handed to timeLineScrollView.setUpdateView in findViews and also run directly by
     * setTabSelection. It pushes the scroll view's current time tag, item and history flag into
     * the visible fragment.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            try {
                if (currentFragment instanceof HistoryFragment) {
                    HistoryFragment f = (HistoryFragment) currentFragment;
                    f.updateRecord(timeLineScrollView.getCurrentTimeTag(), timeLineScrollView.getCurrentItem(), timeLineScrollView.isShowHistory());
                    // If the current time is less than one second past
                    // DateTimeUtil.currentDayStart(), edit mode is also left. For example, 400 ms
                    // past that value gives 400 < 1000.
                    long l = DateTimeUtil.currentDayStart();
                    if (System.currentTimeMillis() - l < 1000) {
                        f.exitEditMode();
                    }
                } else if (currentFragment instanceof HeartRateHistoryFragment) {
                    HeartRateHistoryFragment f = (HeartRateHistoryFragment) currentFragment;
                    f.setTimeTag(timeLineScrollView.getCurrentTimeTag(), timeLineScrollView.getCurrentItem());
                    long l = DateTimeUtil.currentDayStart();
                    if (System.currentTimeMillis() - l < 1000) {
                        f.exitEditMode();
                    }
                }
            } catch (Exception e) {
                // A failure inside the fragment is logged here instead of being thrown back to the
                // scroll view or setTabSelection.
                Logger.warn(TAG, "", e);
            }
        }
    };

    /**
     * Installed on history and heart-rate fragments through setPendingRunnable. It copies the
     * fragment's state back into the activity's time line, colours and header.
     */
    private Runnable fragmentUpdater = new Runnable() {
        public void run() {

            if (currentFragment instanceof HistoryFragment) {
                HistoryFragment f = (HistoryFragment) currentFragment;
                // The fragment's edit mode is used as the time line's history flag and as the
                // header's history mode.
                boolean history = f.isEditMode();
                timeLineScrollView.setShowHistory(history);
                // The int from getItemCount is used as a colour in all three calls: the time line
                // background id, the arrow tint and the main layout background.
                timeLineScrollView.setBackgroundColorID(f.getItemCount());

                tintArrowIcon(f.getItemCount());
                mainLayout.setBackgroundColor(f.getItemCount());

                updateHeader(history);
            } else if (currentFragment instanceof HeartRateHistoryFragment) {
                HeartRateHistoryFragment f = (HeartRateHistoryFragment) currentFragment;
                updateHeader(f.isHistoryVisible());
            }
        }
    };

    /**
     * Each registerAction call registers this same instance with its own filter. The single
     * unregisterReceiver call in onDestroy removes all six registrations.
     */
    class ActionReceiver extends BroadcastReceiver {
        /**
         * The activity passed in from onCreate. It is used both for registration and for the
         * SportSummary lookups on a clock change.
         */
        Context context;

        public ActionReceiver(Context ctx) {
            context = ctx;

            registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
            registerAction(BleStateManager.ACTION_BLE_SCAN_STATE);
            registerAction(BleStateManager.ACTION_BLE_CHECK_PROTOCOL_COMPLETE);
            registerAction(Intent.ACTION_TIME_CHANGED);
            registerAction(BroadcastActions.SYNC_DATA_COMPLETE_ACTION);
        }

        @Override
        public void onReceive(final Context context, Intent in) {
            final String action = in.getAction();
            Logger.debug(TAG, ActionReceiver.class.getName() + " onReceive action:" + action);
            if (action.equals(BroadcastActions.SYNC_DATA_COMPLETE_ACTION)) {
                // Missing extras default to 0. The synced range is passed to clearStale so the
                // cached summaries for it are dropped before the fragment redraws.
                long start = in.getLongExtra("start", 0);
                long end = in.getLongExtra("end", 0);
                SportSummary.clearStale(start, end);
                // A dashboard redraws with updateView(false), and a history fragment leaves edit
                // mode. Other fragment types are not touched.
                if (currentFragment instanceof DashboardFragment) {
                    DashboardFragment f = (DashboardFragment) currentFragment;
                    f.updateView(false);
                } else if (currentFragment instanceof HistoryFragment) {
                    HistoryFragment f = (HistoryFragment) currentFragment;
                    f.exitEditMode();
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's current state rather than the state extra carried by the
                // broadcast.
                int newStatus = BluetoothAdapter.getDefaultAdapter().getState();
                // Only the off state changes the icon. Turning on leaves the icon as it is until a
                // connection status broadcast arrives.
                if (newStatus == BluetoothAdapter.STATE_ON) {
                } else if (newStatus == BluetoothAdapter.STATE_OFF) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                        }
                    });
                }

            } else if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
                // A missing extra gives -1, which falls into the default case and changes nothing.
                int newStatus = in.getIntExtra("extra.connect.status", -1);
                switch (newStatus) {
                    // Statuses 1, 3 and 6 all show the watch_disconnected_withe icon.
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;

                    case 3:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;

                    case 6:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
                            }
                        });
                        break;

                    // Status 12, the same value onResume compares with getBleState, shows the
                    // watch_dashboard icon and lets a visible heart-rate page refresh its no-data
                    // image.
                    case 12:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectStatusIcon.setImageResource(R.drawable.watch_dashboard);
                                if (currentFragment instanceof HeartRateHistoryFragment) {
                                    ((HeartRateHistoryFragment) currentFragment).updateNoDataImage();
                                }
                            }
                        });
                        break;

                    default:
                        break;
                }

            } else if (action.equals(BleStateManager.ACTION_BLE_SCAN_STATE)) {
                int state = in.getIntExtra("extra.scan.state", -1);
                switch (state) {
                    case 1:
                    default:
                        break;
                }
            } else if (BleStateManager.ACTION_BLE_CHECK_PROTOCOL_COMPLETE.equals(action)) {
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                try {
                    // Clears 28 cached summaries, 7 indices in each of 4 groups, keyed as i + (j
                    // << 16). For example, j = 2 and i = 5 give 5 + 131072 = 131077. The time line
                    // is then asked to refresh.
                    for (int j = 0; j < 4; j++) {
                        for (int i = 0; i < 7; i++) {
                            SportSummary.getInstance(this.context, i + (j << 16)).clearValues();
                        }

                    }
                    timeLineScrollView.requestRefresh();
                } catch (Exception e) {
                    // If any clear throws, the time line refresh above is skipped and the error is
                    // only logged.
                    Logger.error(TAG, "ACTION_TIME_CHANGED " + e.toString(), e);
                }
            }

        }

        /**
         * Builds a separate IntentFilter for each action, so every call adds one more registration
         * of this receiver.
         */
        public void registerAction(String name) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(name);
            context.registerReceiver(this, filter);
        }
    }

    /**
     * On every call this replaces the returned Resources' configuration with Configuration
     * defaults. Each getDrawable, getColor and getString call in this activity therefore resolves
     * against that default configuration.
     */
    @Override
    public Resources getResources() {
    	final Resources res = super.getResources();
    	// Always reset the resources to the default configuration
    	Configuration configuration = new Configuration(); 
	    configuration.setToDefaults();
	    res.updateConfiguration(configuration,res.getDisplayMetrics());
	    return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_move);
        appContext = this.getApplicationContext();

        LanguageUtil.detectCurrentLanguage();

        handler = new MainHandler();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        CloudLoginPrefs cloudPrefs = CloudLoginPrefs.getInstance(this);
        // The login flag is copied from prefs into CloudRequest before it is checked just below.
        CloudRequest.setLoggedIn(cloudPrefs.isLoggedIn());
        // The access token is refreshed only when the user is both logged in and connected to a
        // network.
        if (CloudRequest.isLoggedIn() && NetworkUtil.isNetworkConnected(this)) {
            CloudSessionUtil.refreshAccessToken(handler);
        }

        menuController = new MenuDrawerController(this);
        menuController.setupViews();

        findViews();
        // Restores the tab saved under "mCurrentFragmentIndex". On a fresh launch currentTab keeps
        // its default of 0.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("mCurrentFragmentIndex", 0);
        }

        setTabSelection(currentTab);
        WearableSettings.getInstance(this).setGif(false);

        // Constructing the receiver registers it for all of its actions.
        connectionReceiver = new ActionReceiver(this);

        googleFitClient = GoogleAccountStore.getInstance(this);

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // stateSaved is set here and stays true until onResume, blocking fragment transactions in
        // between.
        state.putInt("mCurrentFragmentIndex", currentTab);
        stateSaved = true;
        super.onSaveInstanceState(state);
    }

    /**
     * Returns true when the back press was consumed. A dashboard in edit mode scrolls to the top,
     * and a heart-rate page in multi-choice leaves that mode. Otherwise the heart-rate page
     * restores the header and decides for itself. Any other fragment type never consumes the
     * press.
     */
    public boolean handleBackPress() {
        if (currentFragment instanceof DashboardFragment) {
            DashboardFragment f = (DashboardFragment) currentFragment;
            if (f.isEditMode()) {
                f.scrollToTop(null);
                return true;
            }
        } else if (currentFragment instanceof HeartRateHistoryFragment) {
            HeartRateHistoryFragment f = (HeartRateHistoryFragment) currentFragment;
            if (f.isMultiChoice()) {
                f.exitMultiChoice();
                return true;
            } else {
                // Undoes the GONE that updateHeader sets on the header when heart-rate history is
                // shown.
                headAndTagLayout.setVisibility(View.VISIBLE);
                return f.handleBackPressed();
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // An unconsumed back press finishes this activity and then asks ActivityTracker to finish
        // every activity it tracks.
        if (!handleBackPress()) {
            super.onBackPressed();
            ActivityTracker.getInstance().finishAllActivities();
        }
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause");
        // A sticky broadcast signals the background state. The FOTA checker is set idle, with any
        // failure only logged.
        sendStickyBroadcast(new Intent(BroadcastActions.GET_DATA_BACKGROUND_ACTION));
        try {
            FotaChecker.getInstance(this).setStateIdle();
        } catch (Exception e) {
            Logger.warn(TAG, "CheckFota " + e.toString(), e);
        }
        // Cancels a goal check posted by onResume that has not run yet, so it cannot fire while
        // the activity is paused.
        handler.removeMessages(8705);
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
        // Cleared after super.onResume, so fragment transactions are allowed again from this
        // point.
        stateSaved = false;
        sendStickyBroadcast(new Intent(BroadcastActions.GET_DATA_FOREGROUND_ACTION));

        // Sets the icon from BleStateManager's current state, using the same value 12 as the
        // receiver's case that shows watch_dashboard.
        if (BleStateManager.getInstance().getBleState() == 12) {
            connectStatusIcon.setImageResource(R.drawable.watch_dashboard);
        } else {
            connectStatusIcon.setImageResource(R.drawable.watch_disconnected_withe);
        }

        // If setTabSelection in onCreate returned before initFragments ran, the fragments are
        // built here for the current tab.
        if (fragmentCache == null) {
            setTabSelection(currentTab);
        }

        timeLineScrollView.requestRefresh();
        try {
            FotaChecker.getInstance(this).checkForUpdate();
            FotaChecker.getInstance(this).setStateRunning();
        } catch (Exception e) {
            Logger.warn(TAG, "CheckFota " + e.toString(), e);
        }

        // Shows the Bluetooth issues dialog at most once every 24 hours (86,400,000 ms) while
        // connected. On first use the stored time defaults to 0, so the dialog shows at once. The
        // timestamp is written only when the dialog is shown.
        SharedPreferences prefs = getSharedPreferences(MoveActivity.class.getName(), Context.MODE_PRIVATE);
        if (BleStateManager.getInstance().isBleConnected()){
            long lastUpdateTime = prefs.getLong("BtIssuesDialogUpdateTime", 0);
            if ((System.currentTimeMillis() - lastUpdateTime) > 24*60*60*1000L) {
                showBtIssuesDialog();
                prefs.edit().putLong("BtIssuesDialogUpdateTime", System.currentTimeMillis()).apply();
            }
        }

        // Schedules checkIncreaseGoal one second after every resume. onPause removes it.
        handler.sendEmptyMessageDelayed(8705, 1000L);

    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before clearViews nulls timeLineScrollView, so no later
        // broadcast can reach the nulled view. SportSummary.clearAll then drops the cached
        // summaries.
        unregisterReceiver(connectionReceiver);
        clearViews();
        arrowDrawableCache = null;
        SportSummary.clearAll();
        super.onDestroy();
    }

    private void showBtIssuesDialog() {
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(getString(R.string.string_bt_issues))
                .setPositiveButton(R.string.button_ok, null).create().show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                touchUpX = event.getX();
                touchUpY = event.getY();
                float dx = touchUpX - touchDownX;
                float dy = touchUpY - touchDownY;

                // On the heart-rate tab, swipes are ignored when the fragment's view state is 2,
                // when it is 1 and the finger lifts below twice the header height, or when it is 0
                // and the finger lifts over the time line strip at the bottom.
                if (currentTab == 2 && currentFragment instanceof HeartRateHistoryFragment) {
                    HeartRateHistoryFragment f = (HeartRateHistoryFragment) currentFragment;
                    int viewState = f.getViewState();
                    if (2 == viewState ||
                            (1 == viewState && touchUpY > headAndTagLayout.getHeight() * 2) ||
                            (0 == viewState && touchUpY > screenHeight - timeLineScrollView.getHeight())) {
                        break;
                    }
                }

                // On tabs 0 and 3, swipes are ignored while the time line shows history or when
                // the finger lifts over the time line strip, so a drag along the strip does not
                // also change the tab.
                if ((currentTab == 0 || currentTab == 3) && (timeLineScrollView.isShowHistory() || touchUpY > screenHeight - timeLineScrollView.getHeight())) {
                    break;
                }

                if (dx < -50 && Math.abs(dx) > Math.abs(dy)) {
                    // Moving past the first or last tab ends in selectSummaryTab with an index
                    // that has no child view, so nothing happens.
                    selectNextTab();
                    break;
                } else if (dx > 50 && Math.abs(dx) > Math.abs(dy)) {
                    selectPreviousTab();
                    break;
                }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Nulls only these four references. onDestroy calls it after the receiver is gone.
     */
    private void clearViews() {
        gotoTodayIcon = null;
        shareHelper = null;
        timeLineLayout = null;
        timeLineScrollView = null;
    }

    private void findViews() {
        headAndTagLayout = (FrameLayout) this.findViewById(R.id.head_and_tag);
        summaryShadow = findViewById(R.id.summary_shadow_layout);
        menuListLayout = (ViewGroup) this.findViewById(R.id.main_menu_list_layout);
        menuButton = (ImageButton) this.findViewById(R.id.main_menu_list_button);
        titleView = (TextView) this.findViewById(R.id.main_menu_title);
        mainLayout = (RelativeLayout) this.findViewById(R.id.main_layout);
        gotoTodayIcon = (ImageView) this.findViewById(R.id.goto_today);
        summaryLayoutSecond = (LinearLayout) this.findViewById(R.id.summery_layout_second);
        // Both summary rows are forced to left-to-right, so child index order and swipe direction
        // still match tab numbers under right-to-left locales.
        summaryLayoutSecond.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        summaryLayout = (LinearLayout) this.findViewById(R.id.summery_layout);
        summaryLayout.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        // The summary row gets one tab per entry in tabFragmentClasses. The trend row divides the
        // screen width by 4 for each of its views.
        addSummaryTabs(summaryLayout, tabFragmentClasses.length);
        addTrendTabs(summaryLayoutSecond, 4);
        connectStatusIcon = (ImageView) this.findViewById(R.id.connect_status_icon);
        shareHelper = new SharePopupMenu(this, (ImageView) findViewById(R.id.share_icon));
        sleepGoalIcon = (ImageView) this.findViewById(R.id.sleep_goal_icon);
        timeLineLayout = this.findViewById(R.id.time_line_layout);
        timeLineScrollView = this.findViewById(R.id.time_line_scroll_view);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The scroll view gets the activity and the screen width. refreshTask becomes its update
        // callback, feeding the time line position into the visible fragment.
        timeLineScrollView.attachActivity(this, dm.widthPixels);
        timeLineScrollView.setUpdateView(refreshTask);
    }

    @Override
    public void onClick(View v) {
        onTabSelectionClick(v);
    }

    /**
     * An Integer parameter lets the Integer tag of a tab view be passed straight in. If the target
     * fragment is not yet added, it is created hidden and the switch is retried after 200 ms.
     * Otherwise one transaction hides the old fragment and shows the new one, and it is committed
     * in finally even if restyling throws part of the way.
     */
    private void setTabSelection(final Integer i) {
        // Out-of-range indexes return without doing anything.
        if (i >= tabFragmentClasses.length || i < 0) {
            return;
        }
        if (stateSaved) {
            return;
        }

        boolean finishing = (isDestroyed() || isFinishing());

        Logger.debug(TAG, "setTabSelection " + i + " " + tabSwitchPending + " " + finishing);

        // Calls made while a retry is pending, or once the activity is finishing or destroyed, are
        // dropped. Only the index stored in pendingTab is retried.
        if (tabSwitchPending || finishing) {
            return;
        }

        initFragments();
        // For tab 3 this returns the same DashboardFragment as tab 0.
        Fragment f = fragmentCache.get(tabFragmentClasses[i]);

        if (f != null) {
            if (!f.isAdded()) {
                // Fragment commits run asynchronously, so isAdded can stay false right after
                // createFragment. The switch is repeated 200 ms later with pendingTab, unless the
                // state has been saved in the meantime.
                createFragment(i);
                pendingTab = i;
                tabSwitchPending = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabSwitchPending = false;
                        if (!stateSaved) {
                            setTabSelection(pendingTab);
                        }
                    }
                }, 200);
            } else {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                try {
                    // Reselecting the same tab with the same fragment skips hide, show and
                    // restyling. It still sets currentTab and shows the container. Switching
                    // between 0 and 3 enters this branch because the tab index differs even though
                    // the fragment is the same.
                    if (!(currentFragment == f && i == currentTab)) {

                        // Every real switch broadcasts a request to fetch data at once.
                        sendBroadcast(new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION));
                        if (currentFragment != null) {
                            // The outgoing fragment refreshes its data only when a different
                            // instance is taking over, so a 0↔3 switch skips this.
                            if (currentFragment instanceof HistoryCallback && currentFragment != f) {
                                ((HistoryCallback) currentFragment).refreshData();
                            }

                            transaction.hide(currentFragment);
                        }


                        // Hides the outgoing tab's container, with tab 3 mapped to container 0.
                        // For a 0↔3 switch the shared container stays visible.
                        if (currentFragment != f) {
                            if (currentTab == 3) {
                                findViewById(tabContainerIds[0]).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(tabContainerIds[currentTab]).setVisibility(View.INVISIBLE);
                            }
                        }


                        if (f.isAdded()) {
                            transaction.show(f);
                        }

                        // Entering a HistoryFragment from another fragment type while the time tag
                        // is DAY turns off the time line's history mode.
                        if (!(currentFragment instanceof HistoryFragment) && f instanceof HistoryFragment && DashboardFragment.TimeType.DAY.name().equals(timeLineScrollView.getCurrentTimeTag())) {
                            timeLineScrollView.setShowHistory(false);
                        }

                        // Must be assigned before the branches below, because refreshTask and
                        // updateHeader read currentFragment.
                        currentFragment = f;


                        if (currentFragment instanceof HistoryFragment) {
                            if (currentFragment instanceof DashboardFragment) {
                                DashboardFragment df = (DashboardFragment) currentFragment;
                                // Switching between tabs 0 and 3 keeps the same fragment instance.
                                // showSleepSummary or restorePreviousSummaryType is therefore what changes
                                // its content.
                                if (i == 3) {
                                    df.showSleepSummary();
                                } else if (i == 0) {
                                    df.restorePreviousSummaryType();
                                }
                            }
                            HistoryFragment hf = (HistoryFragment) currentFragment;
                            // The same int from getItemCount colours the time line, the arrow and
                            // the main layout, as in fragmentUpdater.
                            timeLineScrollView.setBackgroundColorID(hf.getItemCount());
                            tintArrowIcon(hf.getItemCount());
                            mainLayout.setBackgroundColor(hf.getItemCount());
                            // The fragment gets fragmentUpdater, then receives the time line
                            // position through refreshTask, and only after that drops its edit
                            // state and edit mode.
                            hf.setPendingRunnable(fragmentUpdater);
                            refreshTask.run();
                            hf.clearEditState();
                            hf.exitEditMode();
                            timeLineLayout.setVisibility(View.VISIBLE);
                            // The sleep tab hides the share icon and shows the sleep goal icon
                            // only when Tracker.getWatchType returns 1. That branch never sets the
                            // goal icon to GONE.
                            if (i == 3) {
                                shareHelper.hideIcon();
                                if (Tracker.getWatchType(getBaseContext()) == 1)
                                    sleepGoalIcon.setVisibility(View.VISIBLE);
                            } else {
                                shareHelper.showIcon();
                                sleepGoalIcon.setVisibility(View.GONE);
                            }
                        } else if (currentFragment instanceof HeartRateHistoryFragment) {
                            HeartRateHistoryFragment hf = (HeartRateHistoryFragment) currentFragment;
                            hf.setPendingRunnable(fragmentUpdater);
                            // Saves the time line's history flag, then forces history on while the
                            // heart-rate tab is shown.
                            wasShowingHistory = timeLineScrollView.isShowHistory();
                            timeLineScrollView.setShowHistory(true);
                            // The heart-rate tab colours the time line, arrow and background with
                            // the fragment's highlight colour instead of an item count.
                            timeLineScrollView.setBackgroundColorID(hf.getHighlightColor());
                            tintArrowIcon(hf.getHighlightColor());
                            mainLayout.setBackgroundColor(hf.getHighlightColor());
                            refreshTask.run();
                            timeLineLayout.setVisibility(View.VISIBLE);
                            shareHelper.hideIcon();
                            sleepGoalIcon.setVisibility(View.GONE);
                            updateHeader(hf.isHistoryVisible());
                            hf.onShow();
                            hf.exitEditMode();
                        } else if (currentFragment instanceof TimelineFragment) {
                            TimelineFragment tf = (TimelineFragment) currentFragment;
                            tf.markShown();
                            tf.exitEditMode();
                            // The timeline tab uses a fixed opaque grey, hides the time line strip
                            // and puts the header in menu mode.
                            mainLayout.setBackgroundColor(Color.argb(0xff, 0x87, 0x90, 0x97));
                            timeLineLayout.setVisibility(View.INVISIBLE);
                            shareHelper.hideIcon();
                            sleepGoalIcon.setVisibility(View.GONE);
                            updateHeader(false);
                        }

                        // The new tab gets its active icon. If the tab index changed, the old tab,
                        // still in currentTab at this point, gets the inactive icon. This is why
                        // currentTab is updated only afterwards.
                        ImageView tipImg = tipImages.get(i);
                        tipImg.setImageDrawable(getResources().getDrawable(tabIcons[i]));
                        if (currentTab != i) {
                            tipImg = tipImages.get(currentTab);
                            tipImg.setImageDrawable(getResources().getDrawable(tabIconsSelected[currentTab]));
                        }
                    }

                    currentTab = i;
                    // Tab 3 shows container 0, the container that holds the shared
                    // DashboardFragment.
                    if (i == 3) {
                        findViewById(tabContainerIds[0]).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(tabContainerIds[i]).setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    Logger.error(TAG, "setTabSelection " + e.toString(), e);
                } finally {
                    // Committing in finally means hide and show operations queued before an
                    // exception still take effect.
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Reuses one arrow drawable. clearColorFilter followed by SRC_ATOP with the given colour
     * paints every non-transparent pixel of the arrow in that colour.
     */
    private void tintArrowIcon(int color) {
        Drawable d = null;
        if (arrowDrawableCache != null) {
            d = arrowDrawableCache.get();
        }
        if (d == null) {
            d = getResources().getDrawable(R.drawable.arrows1);
            arrowDrawableCache = new SoftReference<Drawable>(d);
        }

        d.clearColorFilter();
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        gotoTodayIcon.setImageDrawable(d);
    }

    /**
     * In history mode the header becomes a back header: the drawer is disabled, the menu area
     * calls handleBackPress, and the status icon is hidden. Otherwise it returns to the menu
     * header. The heart-rate page instead hides the whole header while its history is shown.
     */
    private void updateHeader(boolean showHistory) {


        // Each height is cached the first time it reads non-zero. A view that has not been
        // measured yet returns 0, so the read is retried on the next call. Caching keeps the full
        // sizes, since tab 3 later shrinks these views.
        if (mainHeight == 0) {
            mainHeight = mainLayout.getHeight();
        }

        if (summaryHeight == 0) {
            summaryHeight = summaryLayout.getHeight();
        }

        if (headHeight == 0) {
            headHeight = headAndTagLayout.getHeight();
        }

        // Applies to a history dashboard on tab 0, and to any fragment on tab 3.
        if ((currentFragment instanceof HistoryFragment && currentTab == 0) || currentTab == 3) {
            if (showHistory) {
                menuListLayout.setOnClickListener(backClickListener);
                menuListLayout.setClickable(true);
                menuController.setDrawerEnabled(false);
                menuButton.setBackground(getResources().getDrawable(R.drawable.icons_24_dp_back_icon));
                if (currentTab == 0) {
                    titleView.setText(R.string.string_history);
                    summaryLayout.setVisibility(View.INVISIBLE);

                    // Marks the trend entry whose tag, a SummaryType name set in addTrendTabs,
                    // equals the dashboard's getSummaryName. It shows that entry's indicator in
                    // white text and greys out all the others.
                    for (int i = summaryLayoutSecond.getChildCount() - 1; i >= 0; i--) {
                        View child = summaryLayoutSecond.getChildAt(i);
                        if (child != null) {
                            String tag = ((DashboardFragment) currentFragment).getSummaryName();
                            ImageView indicator = child.findViewById(R.id.pitch_on);
                            TextView lb = child.findViewById(R.id.text_view);
                            if (tag.equals(child.getTag())) {
                                indicator.setVisibility(View.VISIBLE);
                                lb.setTextColor(getResources().getColor(android.R.color.white));
                            } else {
                                indicator.setVisibility(View.INVISIBLE);
                                lb.setTextColor(getResources().getColor(R.color.clock_gray));
                            }
                        }
                    }

                    summaryLayoutSecond.setVisibility(View.VISIBLE);
                    shareHelper.hideIcon();
                } else if (currentTab == 3) {
                    titleView.setText(((DashboardFragment) currentFragment).getSummaryNameRes());
                    summaryLayout.setVisibility(View.GONE);
                    summaryLayoutSecond.setVisibility(View.GONE);
                    // The sleep history view shrinks the main and header layouts by the summary
                    // row's height. For example, a main height of 1500 with a summary height of
                    // 200 gives 1300, and a header of 600 gives 400. Sizes that are zero or
                    // negative are skipped, so unmeasured heights never set a bad size.
                    int mainMinusSummaryHeight = mainHeight - summaryHeight;
                    if (mainMinusSummaryHeight > 0) {
                        setViewHeight(mainLayout, mainMinusSummaryHeight);
                        if (headHeight - summaryHeight > 0) {
                            setViewHeight(headAndTagLayout, headHeight - summaryHeight);
                        }
                        summaryShadow.setVisibility(View.GONE);
                    }
                }
                connectStatusIcon.setVisibility(View.INVISIBLE);
            } else {
                titleView.setText(R.string.setting_version_title);
                menuButton.setBackground(getResources().getDrawable(R.drawable.menu2));
                summaryLayoutSecond.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);
                menuListLayout.setOnClickListener(null);
                menuListLayout.setClickable(false);
                menuController.setDrawerEnabled(true);
                if (currentTab == 0) {
                    shareHelper.showIcon();
                } else if (currentTab == 3) {
                    // Restores the cached full heights, but only those that have been measured,
                    // and shows the summary shadow again.
                    if (mainHeight > 0) {
                        setViewHeight(mainLayout, mainHeight);
                    }
                    if (headHeight > 0) {
                        setViewHeight(headAndTagLayout, headHeight);
                    }
                    summaryShadow.setVisibility(View.VISIBLE);
                }
                connectStatusIcon.setVisibility(View.VISIBLE);
            }

        } else if (currentFragment instanceof HeartRateHistoryFragment) {
            HeartRateHistoryFragment f = (HeartRateHistoryFragment) currentFragment;
            if (showHistory) {
                // Only the header is hidden here. handleBackPress makes it visible again.
                headAndTagLayout.setVisibility(View.GONE);
            } else {
                titleView.setText(R.string.setting_version_title);
                menuButton.setBackground(getResources().getDrawable(R.drawable.menu2));
                summaryLayoutSecond.setVisibility(View.INVISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);

                menuListLayout.setOnClickListener(null);
                menuListLayout.setClickable(false);
                menuController.setDrawerEnabled(true);

            }

        } else {
            titleView.setText(R.string.setting_version_title);
            menuButton.setBackground(getResources().getDrawable(R.drawable.menu2));
            summaryLayoutSecond.setVisibility(View.INVISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);

            menuListLayout.setOnClickListener(null);
            menuListLayout.setClickable(false);
            menuController.setDrawerEnabled(true);

        }
    }

    /**
     * Installed on the menu area in history mode. The result of handleBackPress is ignored, so an
     * unconsumed press does nothing here, unlike onBackPressed, which finishes the activity.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            handleBackPress();
        }
    };

    /**
     * Expects the view to already have layout params. Only the height field is changed.
     */
    private static void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams param = v.getLayoutParams();
        param.height = height;
        v.setLayoutParams(param);
    }

    /**
     * The view's Integer tag comes from addSummaryTabs. The marker moves to the tapped tab even if
     * setTabSelection returned early.
     */
    public void onTabSelectionClick(View view) {
        setTabSelection((Integer) view.getTag());
        View v = view.findViewById(R.id.pitch_on);
        if (selectedTabMarker != null) {
            selectedTabMarker.setVisibility(View.INVISIBLE);
        }
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            selectedTabMarker = v;
        }
    }

    /**
     * ViewGroup.getChildAt returns null for an out-of-range index. For example, selectNextTab on
     * tab 3 asks for child 4 and nothing happens.
     */
    public void selectSummaryTab(Integer p) {
        View v = summaryLayout.getChildAt(p);
        if (v != null) {
            onTabSelectionClick(v);
        }
    }

    /**
     * Does nothing once the activity is destroyed, finishing or has saved its state. This matters
     * for calls delayed by 3 s from initFragments. It builds the fragment only if the cache lacks
     * it, then adds it to its tab container already hidden, so setTabSelection can later show it
     * with show() alone.
     */
    private void createFragment(final int i) {
        boolean b = !isDestroyed() && !isFinishing() && !stateSaved;
        if (i >= tabFragmentClasses.length || !b) {
            return;
        }

        Fragment f = fragmentCache.get(tabFragmentClasses[i]);
        if (f == null) {
            try {
                f = (Fragment) tabFragmentClasses[i].newInstance();
                if (f instanceof DashboardFragment) {
                    ((DashboardFragment) f).refreshData();
                } else if (f instanceof TimelineFragment) {
                    ((TimelineFragment) f).refreshData();
                }
                fragmentCache.put(tabFragmentClasses[i], f);
            } catch (InstantiationException e) {
                Logger.error(TAG, "initFragments " + e.toString(), e);
                return;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, "initFragments " + e.toString(), e);
                return;
            }
        }

        if (f != null) {
            if (!f.isAdded()) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // replace removes any fragment already in that container before adding this one.
                transaction.replace(tabContainerIds[i], f);
                transaction.hide(f);
                transaction.commit();
            }
        }
    }

    /**
     * Runs only once per cache. Each class is built with its no-argument constructor, and failures
     * are logged and skipped. At index 3 a second DashboardFragment replaces the first under the
     * same class key, so the cache ends with three entries.
     */
    private void initFragments() {
        if (fragmentCache == null) {
            fragmentCache = new HashMap<>();
            Fragment f;
            for (int i = 0; i < tabFragmentClasses.length; i++) {
                try {
                    f = (Fragment) tabFragmentClasses[i].newInstance();
                    if (f instanceof DashboardFragment) {
                        ((DashboardFragment) f).refreshData();
                    } else if (f instanceof TimelineFragment) {
                        ((TimelineFragment) f).refreshData();
                    }
                    fragmentCache.put(tabFragmentClasses[i], f);
                } catch (InstantiationException e) {
                    Logger.error(TAG, "initFragments " + e.toString(), e);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "initFragments " + e.toString(), e);
                }
            }
            // Tab 0's fragment is attached at once. The others are attached 3 s later by the
            // posted Runnable, where createFragment's own checks stop work after pause or destroy.
            createFragment(0);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 1; i < tabFragmentClasses.length; i++) {
                        createFragment(i);
                    }
                }
            }, 3000);

            Logger.debug(TAG, "initFragments complete");
        }
    }

    /**
     * Builds one view per SummaryType, tagged with the type's name, each numOfTabs-th of the
     * screen wide (for example, 1080 / 4 = 270 px). A tap changes the summary type only when tab 0
     * shows the dashboard.
     */
    private void addTrendTabs(LinearLayout listView, int numOfTabs) {
        DisplayMetrics dm = new DisplayMetrics();
        MoveActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView tv;
        View v;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == 0 && currentFragment instanceof DashboardFragment) {
                    String summary = (String) v.getTag();
                    ((DashboardFragment) currentFragment).setSummaryType(summary, true);
                }
            }
        };

        for (DashboardFragment.SummaryType st : DashboardFragment.SummaryType.values()) {
            v = inflater.inflate(R.layout.dashboard_trends_textview, null);
            tv = v.findViewById(R.id.text_view);
            tv.setText(st.getNameRes());
            v.setTag(st.name());
            v.setOnClickListener(listener);

            listView.addView(v);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = width / numOfTabs;
            v.setLayoutParams(params);
        }

        FontHelper.applyFont(listView, this, 3);

    }

    /**
     * Builds numOfTabs tab views. Each is tagged with a boxed Integer index that
     * onTabSelectionClick casts back, and each is an equal share of the screen width. Tab 0 starts
     * with the active icon and the visible marker.
     */
    private void addSummaryTabs(LinearLayout listView, int numOfTabs) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = listView.getMeasuredHeight();

        LayoutInflater inflater = LayoutInflater.from(this);
        tipImages = new HashMap<>();
        View v;
        for (Integer i = 0; i < numOfTabs; i++) {
            v = inflater.inflate(R.layout.dashboard_summary_tips, null);

            ImageView img = (ImageView) v.findViewById(R.id.tips_image);
            if (i == 0) {
                img.setImageDrawable(getResources().getDrawable(tabIcons[i]));
            } else {
                img.setImageDrawable(getResources().getDrawable(tabIconsSelected[i]));
            }
            tipImages.put(i, img);

            v.setTag(i);
            v.setOnClickListener(this);
            if (i.equals(0)) {
                View mark = v.findViewById(R.id.pitch_on);
                mark.setVisibility(View.VISIBLE);
                selectedTabMarker = mark;
            }
            listView.addView(v);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = width / numOfTabs;
            v.setLayoutParams(params);
        }

        FontHelper.applyFont(listView, this, 3);

    }

    /**
     * Wraps the share icon and a popup with two items. Tapping the icon opens the popup. An item
     * tap runs onClickGoals or onClickShare and then dismisses the popup, and dismissing always
     * resets the icon image.
     */
    private class SharePopupMenu implements View.OnClickListener, PopupWindow.OnDismissListener {
        private ImageView shareIcon;
        private Context context;
        private View goalsItem, shareItem;
        private PopupWindow popupWindow;

        public void showIcon() {
            shareIcon.setVisibility(View.VISIBLE);
        }

        public void hideIcon() {
            shareIcon.setVisibility(View.INVISIBLE);
        }

        public SharePopupMenu(Context context, ImageView w) {
            this.context = context;
            shareIcon = w;
            View menuView = LayoutInflater.from(context).inflate(R.layout.dashboard_pop_menu, null);
            FontHelper.applyFont(menuView, context, 3);
            goalsItem = menuView.findViewById(R.id.menu_1);
            shareItem = menuView.findViewById(R.id.menu_2);
            // The popup size comes from the dashboard_popmenu_width and dashboard_popmenu_height
            // dimensions.
            popupWindow = new PopupWindow(menuView, context.getResources().getDimensionPixelSize(R.dimen.dashboard_popmenu_width), context.getResources().getDimensionPixelSize(R.dimen.dashboard_popmenu_height));
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            setItemClickListener(this);
            setDismissCallback(this);
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(shareIcon);
                    shareIcon.setImageResource(R.drawable.more);
                }
            });

        }

        public void setItemClickListener(View.OnClickListener l) {
            goalsItem.setOnClickListener(l);
            shareItem.setOnClickListener(l);
        }

        public void setDismissCallback(PopupWindow.OnDismissListener l) {
            popupWindow.setOnDismissListener(l);
        }

        public void showPopup(View v) {
            // On Android N and later, the x offset is computed as screen width minus popmenu_x
            // minus the popup width. For example, 1080 - 20 - 400 = 660. Older versions pass
            // popmenu_x directly. Both use TOP | END gravity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                popupWindow.showAtLocation(v, Gravity.TOP | Gravity.END, MoveActivity.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.popmenu_x) -context.getResources().getDimensionPixelSize(R.dimen.dashboard_popmenu_width), context.getResources().getDimensionPixelSize(R.dimen.popmenu_y));
            else
                popupWindow.showAtLocation(v, Gravity.TOP | Gravity.END, context.getResources().getDimensionPixelSize(R.dimen.popmenu_x), context.getResources().getDimensionPixelSize(R.dimen.popmenu_y));
            // Focus and outside touch are set after showing, and update() applies them to the
            // popup already on screen.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();
        }

        public void dismissPopup() {
            popupWindow.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_1:
                    onClickGoals(v);
                    break;
                case R.id.menu_2:
                    onClickShare(v);
                    break;
                default:
                    break;
            }
            // Dismisses after any click, including ids that match neither item.
            dismissPopup();
        }

        @Override
        public void onDismiss() {
            shareIcon.setImageResource(R.drawable.more);
        }
    }

    /**
     * Created on the main thread in onCreate, so its messages run there. Any exception from a
     * message is logged with the message code instead of being thrown.
     */
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // check whether the increase-goal screen should be shown
                    case 8705:
                        checkIncreaseGoal();
                        break;

                    // forced logout
                    case 8738:
                        Logger.info(TAG, "account force logout");
                        CloudLoginState.logout(appContext);
                        break;

                    // sync with the cloud server
                    case 26214:
                        // The sync runs only with a live context and a logged-in session. It
                        // fetches upload timestamps, device and profile info, personal config and
                        // targets, then syncs emotion data from 30 days before the current day
                        // start to one day after it. Finally it stores CloudRequest's token in
                        // prefs.
                        if (appContext != null) {
                            if (CloudRequest.isLoggedIn()) {
                                CloudSessionUtil.fetchLatestUploadTimestamps(null);
                                CloudProfileRequest.updateUserDeviceInfo(appContext);
                                CloudProfileRequest.fetchCloudProfileInfo(handler, appContext);
                                CloudPersonalConfigSync.checkCloudPersonalConfig(null, appContext);
                                CloudTargetManager.fetchCloudTarget(appContext);
                                CloudEmotionRequest.syncEmotionInfo(appContext, handler, MoveActivity.this.getContentResolver(), DateTimeUtil.currentDayStart() - DateUtils.DAY_IN_MILLIS * 30, DateTimeUtil.currentDayStart() + DateUtils.DAY_IN_MILLIS, null);
                                CloudLoginPrefs.getInstance(appContext).setAccessToken(CloudRequest.getToken());


                                long now = System.currentTimeMillis();
                                // The Google account status is requested at most once every six
                                // hours (21,600,000 ms). The check time is stored as soon as the
                                // request is issued, whatever its outcome.
                                if (now - googleFitClient.getCheckTime() > 1000L * 3600 * 6) {
                                    CloudGoogleFitRequest.getUserGoogleAccountStatus(googleFitClient, MoveActivity.this, null);
                                    googleFitClient.setCheckTime(now);
                                }
                            }
                        }
                        break;

                    default:
                        Logger.warn(TAG, "unknown MainHandler msg " + msg.what);
                        break;
                }

            } catch (Exception e) {
                Logger.error(TAG, "Exception MainHandler  " + e.toString() + " " + msg.what, e);
            }
        }
    }

    /**
     * Reads the width from the context's display metrics. SharePopupMenu uses it on Android N and
     * later.
     */
    public static int getScreenWidth(Context context){
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.widthPixels;
    }

    private void onClickShare(View view) {
        // Sharing works only when the dashboard is the current fragment.
        if (currentFragment == null || !(currentFragment instanceof DashboardFragment)) {
            return;
        }
        ((DashboardFragment) currentFragment).onClickShare(view);
    }

    public void onSleepSetGoal(View view) {
        // Acts only on tab 3 with the dashboard showing, and forwards the view to goalsClick.
        if (currentFragment == null || !(currentTab == 3) || !(currentFragment instanceof DashboardFragment)) {
            return;
        }
        ((DashboardFragment) currentFragment).goalsClick(view);
    }

    public void onClickGoals(View view) {
        // Unlike onSleepSetGoal, this works on either dashboard tab.
        if (currentFragment == null || !(currentFragment instanceof DashboardFragment)) {
            return;
        }
        ((DashboardFragment) currentFragment).goalsClick(view);
    }

    /**
     * Both navigation handlers delegate to the time line, which then refreshes the fragment
     * through refreshTask.
     */
    public void onClickGoToday(View view) {
        timeLineScrollView.onClickGoToday(view);
    }

    public void onClickGoOneDay(View view) {
        timeLineScrollView.onClickGoOneDay(view);
    }


    public void goMyDeviceClick(View view) {
        startActivity(new Intent(this, WatchActivity.class));
    }

    /**
     * Both neighbour selectors go through selectSummaryTab, so indexes past either end are
     * ignored.
     */
    public void selectNextTab() {
        selectSummaryTab(currentTab + 1);
    }

    public void selectPreviousTab() {
        selectSummaryTab(currentTab - 1);
    }

    /**
     * Runs from message 8705 one second after resume. It reloads the summary before deciding
     * whether to open the goal screen.
     */
    private void checkIncreaseGoal() {
        loadSportSum();
        if (shouldShowGoalDialog()) {
            showIncreaseGoal();
        }
    }

    /**
     * Sums values from DateTimeUtil.millisDaysAgo(6) up to now, divides by the type's divisor
     * (duration and distance use 1.0), then divides by 7. For example, a sum of 70,000 with a
     * divisor of 1 gives 10,000 per day. Any exception, including a null sportSum, returns 0.
     */
    private double getLast7DaysAverage(SummaryType type) {
        Logger.info(TAG, "getLast7DaysAverageValue");
        double targetValue = 0;

        try {
            if (type == SummaryType.STEPS) {
                targetValue = sportSum.getStepsSum(DateTimeUtil.millisDaysAgo(6), System.currentTimeMillis()) / SummaryType.STEPS.divisor;
            } else if (type == SummaryType.CALORIES) {
                targetValue = sportSum.getCaloriesSum(DateTimeUtil.millisDaysAgo(6), System.currentTimeMillis()) / SummaryType.CALORIES.divisor;
            } else if (type == SummaryType.DURATION) {
                targetValue = sportSum.getDurationSum(DateTimeUtil.millisDaysAgo(6), System.currentTimeMillis()) / 1.0;
            } else if (type == SummaryType.DISTANCE) {
                targetValue = sportSum.getDistanceSum(DateTimeUtil.millisDaysAgo(6), System.currentTimeMillis()) / 1.0;
            } else if (type == SummaryType.SLEEP) {
                targetValue = sportSum.getSleepSum(DateTimeUtil.millisDaysAgo(6), System.currentTimeMillis()) / SummaryType.SLEEP.divisor;
            }

            Logger.info(TAG, type.name() + " targetValue:" + targetValue);
            // Always divides by 7, however many of those days hold data.
            targetValue = targetValue / 7;
            Logger.info(TAG, type.name() + " targetValue / 7 = " + targetValue);
        } catch (Exception ex) {
            Logger.warn(TAG, ex.toString(), ex);
            targetValue = 0;
        }

        return targetValue;

    }
    /**
     * Returns true only when the activity is on top, the steps goal is below its maximum, and
     * seven days have passed since the last prompt. In addition, the steps, calories, distance and
     * duration averages must all exceed their goals. The && chain stops at the first failure, so
     * later averages are not computed.
     */
    private boolean shouldShowGoalDialog() {
        Logger.info(TAG, "checkNeedShowIncreaseGoalsDialog");

        GoalPrefs planPreferences = GoalPrefs.getInstance(this.appContext);

        boolean aReturn = false;

        if (isMoveActivityTop() && !reachedMaxGoals() && hasPassedSevenDays()) {
            Logger.debug(TAG, "planPreference = " + planPreferences);
            double steps = planPreferences.getDailySteps();
            double CALS = planPreferences.getDailyCalories();
            double DISTANCE = planPreferences.getDailyDistance();
            // The duration goal is divided by 1000 before the comparison. The duration average
            // itself is not divided.
            double DURATION = planPreferences.getDailyDuration() / 1000;
            Logger.info(TAG, "goalSteps = " + steps + "goalCalories = " + CALS + "goalDistance = " + DISTANCE + "goalDuration = " + DURATION);
            if (getLast7DaysAverage(SummaryType.STEPS) > steps
                    && getLast7DaysAverage(SummaryType.CALORIES) > CALS
                    && getLast7DaysAverage(SummaryType.DISTANCE) > DISTANCE
                    && getLast7DaysAverage(SummaryType.DURATION) > DURATION) {
                aReturn = true;
            }
        }
        Logger.info(TAG, "checkNeedShowIncreaseGoalsDialog ret = " + aReturn);
        return aReturn;
    }

    /**
     * Compares the top activity of the first task returned by getRunningTasks(1) with this class's
     * name.
     */
    private boolean isMoveActivityTop(){
        boolean aReturn = false;
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager.getRunningTasks(1);
        ComponentName cName = runningTasks.get(0).topActivity;
        Logger.info(TAG, "Top activity is " + cName.getClassName());
        if (MoveActivity.class.getName().equals(cName.getClassName())) {
            Logger.info(TAG, "isMoveActivityOn : true");
            aReturn = true;
        } else {
            Logger.info(TAG, "isMoveActivityOn : false");
            aReturn = false;
        }
        return aReturn;
    }

    /**
     * Returns true when no prompt has ever been shown (a stored time of 0). Otherwise it needs at
     * least 604,800,000 ms, or 7 × 86,400,000, between the two day starts. Because only day starts
     * are compared, a prompt shown at any hour on day D allows the next one from day D + 7.
     */
    private boolean hasPassedSevenDays() {
        boolean isPassed = true;
        Logger.info(TAG, "---hasPassed7Days()---");

        Logger.debug(TAG, "System.currentTimeMillis() : " + System.currentTimeMillis());

        long lastShowDialogTime = WearableSettings.getInstance(this).getDailyGoalLastShowDialogTime();

        Logger.debug(TAG, "getDayStartTimestamp : " + DateTimeUtil.currentDayStart());
        Logger.debug(TAG, "getDayStartTimestamp : " + DateTimeUtil.formatIsoDate(DateTimeUtil.currentDayStart()));
        Logger.debug(TAG, "lastShowDialogTimeDayStartTime : " + DateTimeUtil.startOfDay(lastShowDialogTime));
        Logger.debug(TAG, "lastShowDialogTime : " + lastShowDialogTime);
        long timeInterval = DateTimeUtil.currentDayStart() - DateTimeUtil.startOfDay(lastShowDialogTime);
        if(lastShowDialogTime != 0) {
            // seven days in milliseconds
            if (timeInterval < 604800000L) {
                isPassed = false;
            } else {
                isPassed = true;
            }
        }
        Logger.info(TAG, "hasPassed7Days() return ret = " + isPassed);
        return isPassed;
    }

    /**
     * Only the daily steps goal is compared with the maximum from NewGoalsSetActivity. A value
     * equal to the maximum also counts as reached.
     */
    private boolean reachedMaxGoals() {
        Logger.info(TAG, "---hasAccessedMaxGoalsValue()---");
        boolean aReturn = false;
        GoalPrefs planPreferences = GoalPrefs.getInstance(this.appContext);
        double steps = planPreferences.getDailySteps();
        if (steps >= NewGoalsSetActivity.getMaxStepsValue()
                ) {
            aReturn = true;
        }

        Logger.info(TAG, "hasAccessedMaxGoalsValue() return ret = " + aReturn);
        return aReturn;
    }

    private void loadSportSum() {
        // Key 0 is also the entry cleared at j = 0, i = 0 by the receiver's clock-change loop.
        sportSum = SportSummary.getInstance(this.appContext, 0);
        Logger.debug(TAG, "getSportSum=" + sportSum);
    }

    /**
     * Opens IncreaseGoalActivity without animation, then records the time so hasPassedSevenDays
     * blocks another prompt for the next seven days.
     */
    private void showIncreaseGoal() {
        Logger.info(TAG, "showIncreaseGoalActivity");
        Intent intent = new Intent(this.getApplicationContext(), IncreaseGoalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        WearableSettings.getInstance(appContext).setDailyGoalLastShowDialogTime(System.currentTimeMillis());
    }
}
