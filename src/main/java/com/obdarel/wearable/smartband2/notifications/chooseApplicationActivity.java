/*
 * Lets the user pick which apps' notifications go to the band. onCreate builds the controller,
 * wires the views and receiver, then loads the app list on a worker thread, which posts message 3
 * so the handler installs the list adapter on the UI thread. Tapping a row toggles its checkbox
 * and updates two stored settings: the set of selected app keys and a "type:flag;" string of
 * notification types. It then pushes the checked state through the controller and, for some device
 * types, broadcasts a request to send the app's picture while a loading dialog waits for a hide
 * broadcast. onResume tracks whether notification-listener access changed between visits and
 * prompts while it is off.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;

public class chooseApplicationActivity extends BasePermissionActivity {

    private RelativeLayout titleStyle1Layout;
    private RelativeLayout titleStyle2Layout;
    private ImageButton backButton;
    private Button doneButton;
    private ProgressDialog progressDialog;
    private WearableSettings appSettings;
    private ProfilePrefs preferences;
    private LoadingDialog loadingDialog;
    private NotificationsManagerClient controller;

    private AppPickerAdapter adapter;
    private CompositeAdapter listAdapter;
    private ListView appListView;
    private ArrayList<AppInfo> appList;

    private static final String TAG = "messagelog";

    /**
     * States for notification-listener access; lastStatus starts at STATUS_INITIAL so the first
     * onResume records a baseline instead of a change.
     */
    private static final int STATUS_INITIAL = 1;
    private static final int STATUS_GRANTED = 2;
    private static final int STATUS_DENIED = 3;
    private int pendingCount = 0;
    private boolean statusChanged = false;
    private int lastStatus = STATUS_INITIAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_app_activity);
        statusChanged = false;
        lastStatus = STATUS_INITIAL;
        controller = new NotificationsManagerClient(chooseApplicationActivity.this);
        initViews();
        // Must follow initViews, because handler message 3 sets the adapter on appListView, which
        // initViews assigns.
        loadAppList();
    }

    private void initViews() {
        titleStyle1Layout = (RelativeLayout) findViewById(R.id.notifications_settings_title_style1);
        titleStyle2Layout = (RelativeLayout) findViewById(R.id.notifications_settings_title_style2);
        backButton = (ImageButton) findViewById(R.id.notifications_settings_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        preferences = ProfilePrefs.getInstance(this);
        appSettings = WearableSettings.getInstance(this);
        // In this mode the second title bar is shown, and its Done button closes this screen and
        // continues to WelcomeActivity.
        if (WearableSettings.getInstance(this).isGif()) {
            doneButton = (Button) findViewById(R.id.notifications_settings_done);
            titleStyle1Layout.setVisibility(View.GONE);
            titleStyle2Layout.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    WelcomeActivity.startMoveActivity(chooseApplicationActivity.this);
                }
            });
        }
        appListView = (ListView) findViewById(R.id.lv0);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.NOTIFICATION_UPDATE_DIALOG_ACTION);
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        // Registered here and unregistered in onDestroy.
        registerReceiver(connectionReceiver, intentFilter);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WearableSettings setting = WearableSettings.getInstance(chooseApplicationActivity.this);
                // A missing stored set is replaced by an empty one, so the add and remove below
                // always have a set.
                HashSet<String> selected = (HashSet<String>) setting.getNotificationApps();
                if (selected == null) {
                    selected = new HashSet<String>();
                }
                AppPickerAdapter.ViewHolder holder = (AppPickerAdapter.ViewHolder) view.getTag();
                int trackerMode = controller.getTrackerMode();
                // Limit is 50 in tracker mode 1, otherwise 51. With 50 apps selected, mode 1
                // blocks a new check (50 >= 50), but another mode allows it and reaches 51. The
                // dialog always quotes 50.
                int count = (trackerMode != 1) ? 51 : 50;
                // Only blocks checking an unchecked row; unchecking is always allowed, and device
                // type 1 has no limit.
                if (!holder.checkbox.isChecked() && selected.size() >= count && controller.getDeviceType() != 1) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(chooseApplicationActivity.this);
                    dialog.setMessage(getResources().getString(R.string.notification_selected_max_count, 50));
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dlg = dialog.create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.setCancelable(false);
                    dlg.show();
                } else {
                    // Toggled before anything else, so every isChecked() below reads the new
                    // state.
                    holder.checkbox.toggle();
                    AppInfo item = (AppInfo) listAdapter.getItem(position);
                    // The key is built from the package name passed for both arguments; it is what
                    // the selected set stores.
                    String selectKey = controller.makeKey(item.getPackageName(),item.getPackageName());
                    int selectType = controller.getNotificationTypeSimple(item.getPackageName());
                    Logger.log("ChooseApplicationActivity","checkbox_selectKey: "+selectKey+" type: "+selectType);
                    final String notificationType = setting.getNotificationAppInfo();
                    StringBuffer mNotificationTypeSet = new StringBuffer();
                    // Stored as "type:flag;" entries; rewrite the entry of this app's type
                    String[] tempFlag = notificationType.split(";");
                    HashSet<String> picFlag = (HashSet<String>) setting.getNotiSendedSns();
                    boolean keyflag = true;
                    for (String flag : tempFlag) {
                        if(flag != null){
                            String[] sFlag = flag.split(":");
                            // Entries without exactly one non-empty type and flag are left out of
                            // the rebuilt string. A non-numeric type makes Integer.valueOf throw
                            // NumberFormatException.
                            if(sFlag.length == 2 && !sFlag[0].equals("") && !sFlag[1].equals("")){
                                int entryType = Integer.valueOf(sFlag[0]).intValue();
                                if (entryType == selectType && selectType != -1) {
                                    keyflag = false;
                                    if (holder.checkbox.isChecked())
                                        mNotificationTypeSet.append(Integer.toString(entryType) + ":1;");
                                    else
                                        mNotificationTypeSet.append(Integer.toString(entryType) + ":0;");
                                } else {
                                    // Entries for other types are copied unchanged.
                                    if(entryType != selectType && selectType != -1){
                                        mNotificationTypeSet.append(flag+";");
                                    }
                                }
                            }
                        }
                    }
                    // The rebuilt string is saved only for a positive type. For 0 or -1 the stored
                    // value stays as it was, so entries skipped in the loop are not lost.
                    if(selectType > 0){
                        if(keyflag){
                            // A type with no existing entry is added with flag 1.
                            mNotificationTypeSet.append(Integer.toString(selectType) + ":1;");
                        }
                        setting.setNotificationAppInfo(mNotificationTypeSet.toString());
                        // Sent after the new string is stored.
                        controller.sendCheckedStatus();
                        // A picture request goes out only when the row is now checked, the device
                        // type is neither 0 nor 1, and the type's string form is not in the
                        // already-sent set. Message 1 shows the loading dialog, which a later
                        // update broadcast with value 2 hides.
                        if(holder.checkbox.isChecked() && controller.getDeviceType() != 1 && controller.getDeviceType() != 0 && (picFlag == null || !picFlag.contains(Integer.toString(selectType)))){
                            messageHandler.sendEmptyMessage(1);
                            Intent intent = new Intent(BroadcastActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION);
                            intent.putExtra("notification_send_selected_pic", selectType);
                            sendBroadcast(intent);
                        }
                    }
                    // The selected set mirrors the checkbox: the key is added when checked and
                    // removed when unchecked. Adding an existing key changes nothing.
                    if (holder.checkbox.isChecked()) {
                        holder.checkbox.setChecked(true);
                        if (!selected.contains(selectKey)) {
                            selected.add(selectKey);
                        }
                    } else if (selected.contains(selectKey)) {
                        selected.remove(selectKey);
                    }
                    // Saved on every click that passes the limit check, whether or not the type
                    // string was written.
                    setting.setNotificationApps(selected);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean notifications_is_enabled = false;
        notifications_is_enabled = NotificationsManagerClient.isNotificationListenerEnabled(this, NotificationsListener.class.getName());
        Log.i(TAG, "mLastStatus = " + lastStatus);
        Log.i(TAG, "isStatusChanged = " + statusChanged);
        // First visit: record GRANTED or DENIED with no change. Later visits: a flip in either
        // direction sets statusChanged. For example, DENIED on first visit, then the user grants
        // access in system settings and returns: lastStatus becomes GRANTED and statusChanged
        // true. Only the INITIAL branch resets statusChanged, so once set it stays true for this
        // activity.
        if (STATUS_INITIAL == lastStatus) {
            statusChanged = false;
            if (notifications_is_enabled) {
                lastStatus = STATUS_GRANTED;
            } else {
                lastStatus = STATUS_DENIED;
            }
        } else if (STATUS_GRANTED == lastStatus) {
            if (!notifications_is_enabled) {
                statusChanged = true;
                lastStatus = STATUS_DENIED;
            }
        } else if (STATUS_DENIED == lastStatus) {
            if (notifications_is_enabled) {
                statusChanged = true;
                lastStatus = STATUS_GRANTED;
            }
        }
        Log.i(TAG, "mLastStatus = " + lastStatus);
        Log.i(TAG, "isStatusChanged = " + statusChanged);

        // When access changed and is now on, message and SNS reminders are switched on and the
        // change is broadcast.
        if (statusChanged && notifications_is_enabled) {
            WearableSettings.getInstance(this).setMessage(true);
            WearableSettings.getInstance(this).setSnsReminder(true);
            sendBroadcast(new Intent("key_setting_sns_reminder"));
        }

        // Shown on every resume while access is off, and it cannot be dismissed by back or an
        // outside tap. The positive button opens the system listener settings and leaves this
        // activity open, so the check runs again on return.
        if(!notifications_is_enabled){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.setting_notifications_Listener_dialog_title);
            builder.setMessage(R.string.setting_notifications_Listener_dialog_content);
            builder.setNegativeButton(getResources().getString(R.string.setting_notifications_Listener_dialog_nexttime), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // "Next time" closes the picker and, in the mode with the second title bar,
                    // continues to WelcomeActivity.
                    finish();
                    if (appSettings.isGif()) {
                        WelcomeActivity.startMoveActivity(chooseApplicationActivity.this);
                    }
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.setting_notifications_Listener_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Created on the UI thread as a field, so its messages run there. Code 1 shows the loading
     * dialog, 2 hides it, and 3 builds the adapters from appList after the worker thread has
     * filled it.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showLoadingDialog();
                    break;
                case 2:
                    dismissLoadingDialog();
                    break;
                case 3:
                    // Row clicks read items through listAdapter, so it and appListView must both
                    // get the new adapter.
                    adapter = new AppPickerAdapter(appList, chooseApplicationActivity.this);
                    listAdapter = new CompositeAdapter();
                    listAdapter.addAdapter(adapter);
                    appListView.setAdapter(listAdapter);
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.NOTIFICATION_UPDATE_DIALOG_ACTION)) {
                // Extra value 1 shows the loading dialog, 2 hides it, and anything else, including
                // a missing extra (0), is ignored.
                int updateValue = intent.getIntExtra("notification_update_dialog", 0);
                if (updateValue == 1) {
                    messageHandler.sendEmptyMessage(1);
                } else if (updateValue == 2) {
                    messageHandler.sendEmptyMessage(2);
                }
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(intent.getAction())) {
                // A missing extra reads as -1 and is ignored. Only status 1 hides the loading
                // dialog and closes the picker.
                int status = intent.getIntExtra("extra.connect.status", -1);
                if(status == 1){
                    messageHandler.sendEmptyMessage(2);
                    finish();
                }
            }
        }
    };

    /**
     * Safe to call when nothing is shown. The reference is cleared so the next show builds a new
     * dialog.
     */
    private void dismissLoadingDialog() {
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Created on first use and reused while the reference is kept. Cancelling it with back also
     * closes the picker.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                    finish();
                }
            });
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 加载应用列表；设备类型为 1 时只保留 order 不大于 19 的应用
     */
    public void loadAppList() {

        // The progress dialog is created once and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.ep_load_friend));
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();

        // Loading runs off the UI thread. initAppLists fills the controller's list, which is then
        // copied into a new appList.
        new Thread(new Runnable() {
            @Override
            public void run() {
                controller.initAppLists(chooseApplicationActivity.this);
                appList = new ArrayList<AppInfo>();
                // Device type 1 keeps only apps with order 19 or less. An app of order 19 is kept
                // and one of order 20 is dropped. Other types keep every app.
                if (controller.getDeviceType() == 1) {
                    if (controller.getAppList() != null) {
                        for (int i = 0; i < controller.getAppList().size(); i++) {
                            AppInfo app = controller.getAppList().get(i);
                            int order = app.getOrder();
                            if (order <= 19) {
                                appList.add(app);
                            }
                        }
                    }
                } else {
                    if (controller.getAppList() != null) {
                        for (int i = 0; i < controller.getAppList().size(); i++) {
                            AppInfo app = controller.getAppList().get(i);
                            appList.add(app);
                        }
                    }
                }
                // Read into a local so the null check and dismiss use the same reference.
                ProgressDialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The adapter is set through message 3 so the ListView is only touched on the UI
                // thread.
                if (messageHandler != null)
                    messageHandler.sendEmptyMessage(3);
            }
        }).start();
    }
}
