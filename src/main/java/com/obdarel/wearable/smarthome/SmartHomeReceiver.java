/*
 * Listens for smart-home broadcasts and answers them through ActionManager, and reports watched
 * dashboard data changes as watch events. The constructor registers this receiver once per action,
 * each time with the sender permission, and sorts each action into the response, event or control
 * list. onReceive picks a branch by list membership: it builds a message from the intent and
 * dispatches it unless the opcode is filtered, then may reply or send follow-up broadcasts. A
 * content observer on the dashboard table sends a watch event when the data changes, at most once
 * per second and only while ActionManager is busy. Call unregister once when done, because it
 * releases the receiver and the observer and clears the context.
 */
package com.obdarel.wearable.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.BroadcastActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SmartHomeReceiver extends BroadcastReceiver {
  /**
   * Non-null from construction until unregister sets it to null; registerAction and unregister
   * both check it.
   */
  private Context context;
  /**
   * Shared executor that runs the delayed refresh scheduled by ChangeObserver.
   */
  private ScheduledExecutorService scheduler;

  /* 接收操作结果 */
  private List<String> responseActions;

  /* 设备主动上报事件的actions */
  private List<String> eventActions;

  /* 控制设备的actions */
  private List<String> controlActions;

  /**
   * Expects a non-null context, because registerObserver uses it without a check.
   */
  public SmartHomeReceiver(Context context) {
    this.context = context;
    this.scheduler = ThreadPools.getScheduledExecutor();
    responseActions = new ArrayList<String>();
    eventActions = new ArrayList<String>();
    controlActions = new ArrayList<String>();
    // Type 0 goes into no list, so this action reaches only the final connection-status branch of
    // onReceive.
    registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS, 0);
    registerAction("com.ralsadex.shbc.device.airconditioning.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.airconditioning.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.airpurifier.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.airpurifier.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.loudspeaker.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.loudspeaker.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.watch.ControlAction", 3);
    registerAction("com.ralsadex.shbc.device.valve.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.valve.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.gassensor.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.gassensor.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.ventilator.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.device.ventilator.EventAction", 2);
    registerAction("com.ralsadex.shbc.device.devicemanager.EventAction", 2);
    registerAction("com.ralsadex.shbc.mode.backhome.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.mode.backhome.EventAction", 2);
    registerAction("com.ralsadex.shbc.mode.gaswarning.ControlResponseAction", 1);
    registerAction("com.ralsadex.shbc.mode.gaswarning.EventAction", 2);
    registerObserver();
  }

  /**
   * A second call finds context null and only logs, so the receiver is never unregistered twice.
   */
  public void unregister() {
    if (context == null) {
      Logger.warn("unregisterReceiver but mContext is null");
      return;
    }
    Logger.debug("unregisterReceiver");
    context.unregisterReceiver(this);
    unregisterObserver();
    context = null;
  }

  /**
   * Type 1 files the action as a response, 2 as an event and 3 as a control. Any other value
   * registers the filter but files the action nowhere, so onReceive handles it only if it equals
   * the connection-status action.
   */
  private void registerAction(String action, int type) {
    if (context == null) {
      Logger.warn("registerAction but mContext is null");
      return;
    }
    Logger.debug("registerAction:" + action);
    IntentFilter filter = new IntentFilter();
    filter.addAction(action);
    switch (type) {
      case 0:
        break;
      case 1: // response actions
        responseActions.add(action);
        break;
      case 2: // event actions
        eventActions.add(action);
        break;
      case 3: // control actions
        controlActions.add(action);
        break;
    }
    // Only senders holding the app's signature permission (the app and the home box) are heard.
    context.registerReceiver(this, filter, BleStateManager.PERMISSION_BROADCAST, null);
  }

  /**
   * Field initializers run before the constructor body, so the observer exists before
   * registerObserver passes it on.
   */
  private final ContentObserver observer = new ChangeObserver();

  private void registerObserver() {
    // With notifyForDescendants set to true, changes to URIs beneath the table URI also reach the
    // observer.
    context
        .getContentResolver()
        .registerContentObserver(CloudProviderContract.DashboardTable.CONTENT_URI, true, observer);
  }

  private void unregisterObserver() {
    context.getContentResolver().unregisterContentObserver(observer);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger.info(Logger.formatTimestamp(System.currentTimeMillis()) + " receive:" + action);
    /* 打印日志 */
    Bundle bundle = intent.getExtras();
    // Collects every extra as "key:value " for one debug line; with no extras it logs an empty
    // string.
    StringBuilder sb = new StringBuilder();
    if (bundle != null) {
      Set<String> keys = bundle.keySet();
      Iterator<String> it = keys.iterator();
      while (it.hasNext()) {
        String key = it.next();
        sb.append(key + ":" + bundle.get(key) + " ");
      }
    }
    Logger.debug(sb.toString());

    // Any exception from parsing, dispatching or sending is logged and swallowed, so one bad
    // intent does not end broadcast handling.
    try {
      if (containsAction(responseActions, action)) {
        // A missing opcode reads as 0, which shouldHandle rejects, so such intents are never
        // dispatched.
        int opcode = intent.getIntExtra("opcode", 0);
        boolean handle = shouldHandle(opcode);
        if (handle) {
          ActionMessage message = ActionManager.getInstance().fromIntent(intent);
          Logger.info(message.toString());
          message.dispatch();
        }
        // Marks ActionManager busy whether or not the message was handled, which lets the
        // observer's refresh send events.
        ActionManager.getInstance().setBusy(true);
      } else if (containsAction(eventActions, action)) {
        int opcode = intent.getIntExtra("opcode", 0);
        boolean handle = shouldHandle(opcode);
        if (handle) {
          ActionMessage message = ActionManager.getInstance().fromIntent(intent);
          Logger.info(message.toString());
          message.dispatch();

          if (opcode == ActionManager.OPCODE_SYNC_COMPLETE) {
            ActionManager.getInstance().complete(message);

          } else if (opcode == ActionManager.OPCODE_SYNC_START) {
            // Asks for an immediate data fetch and, if the message is under two seconds old,
            // reports the link state. For example, a timestamp 1500 ms ago sends a report and one
            // 2500 ms ago does not. Link state 12 maps to reason 106201 and any other state to
            // 106202.
            this.context.sendBroadcast(new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION));
            final long time = System.currentTimeMillis() - message.getTimestamp();
            if (time < 2 * 1000L) {
              int mBleState = BleStateManager.getInstance().getBleState();
              int reason = mBleState == 12 ? 106201 : 106202;
              ActionManager.getInstance()
                  .create(106)
                  .send(this.context, "com.ralsadex.shbc.device.watch.EventAction", reason);
            }
          }
        }

        ActionManager.getInstance().setBusy(true);
      } else if (containsAction(controlActions, action)) {
        int opcode = intent.getIntExtra("opcode", 0);
        boolean handle = shouldHandle(opcode);
        if (handle) {
          ActionMessage message = ActionManager.getInstance().fromIntent(intent);
          Logger.info(message.toString());
          message.dispatch();
          // Replies only when shouldSendResponse accepts the opcode, and only for the one
          // registered control action.
          if (shouldSendResponse(opcode)) {
            if ("com.ralsadex.shbc.device.watch.ControlAction".equals(action)) {
              message.reply(
                  this.context, "com.ralsadex.shbc.device.watch.ControlResponseAction");
            }
          }
        }
        ActionManager.getInstance().setBusy(true);
      } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
        // Acts only on a change of status, so repeated broadcasts of the same status send nothing.
        // Status 1 sends 106202, 12 sends 106201, and any other value just updates
        // lastConnectStatus.
        final int status = intent.getIntExtra("extra.connect.status", -1);
        if (lastConnectStatus != status) {
          switch (status) {
            case 1:
              ActionManager.getInstance()
                  .create(106)
                  .send(
                      this.context,
                      "com.ralsadex.shbc.device.watch.EventAction",
                      106202);
              break;
            case 12:
              ActionManager.getInstance()
                  .create(106)
                  .send(
                      this.context,
                      "com.ralsadex.shbc.device.watch.EventAction",
                      106201);
              break;
          }
          lastConnectStatus = status;
        }
      }
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  /**
   * Exact, case-sensitive linear scan; a null action, a null list or an empty list gives false.
   */
  private boolean containsAction(List<String> actions, String action) {
    if (action == null || actions == null || actions.size() == 0) {
      return false;
    } else {
      for (String item : actions) {
        if (item.equals(action)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Lists the opcodes that are logged but never turned into a dispatched message; every other
   * opcode is handled.
   */
  private boolean shouldHandle(int opcode) {
    switch (opcode) {
      case 0:
      case 101101:
      case 101103:
      case 101105:
      case 101107:
      case 101109:
      case 106203:
        return false;
      default:
        return true;
    }
  }

  /**
   * Lists the handled control opcodes that get no reply.
   */
  private boolean shouldSendResponse(int opcode) {
    switch (opcode) {
      case 0:
      case 106202:
      case 106203:
        return false;
      default:
        return true;
    }
  }

  /**
   * Starts at -1, the same default used for a missing status extra, so a first broadcast without
   * the extra does nothing.
   */
  private int lastConnectStatus = -1;

  private class ChangeObserver extends ContentObserver {

    public ChangeObserver() {
      // new Handler() binds to the Looper of the thread that builds this receiver, so that thread
      // must have one.
      super(new Handler());
    }

    /**
     * Time of the last refresh that was actually sent, in elapsedRealtime milliseconds; 0 until
     * the first one.
     */
    long lastChangeTime = 0;

    @Override
    public void onChange(boolean selfChange) {
      synchronized (lock) {
        // Throttle notifications to at most one per second
        final long interval = Math.abs(SystemClock.elapsedRealtime() - lastChangeTime);
        // Delays a change until a second has passed since the last send. For example, 300 ms after
        // a send gives a delay of 700, and more than 1000 ms gives 0.
        final long delay = interval > 1000 ? 0 : 1000 - interval;
        // Every change schedules its own run, so several can be queued; the elapsed-time check in
        // run lets only the first due one send.
        scheduler.schedule(pendingRefresh, delay, TimeUnit.MILLISECONDS);
      }
    }

    private Object lock = new Object();

    private Runnable pendingRefresh =
        new Runnable() {

          @Override
          public void run() {
            synchronized (lock) {
              // Sends only after onReceive has marked ActionManager busy, and only if a full
              // second has passed since the last send.
              if (ActionManager.getInstance().isBusy()
                  && Math.abs(SystemClock.elapsedRealtime() - lastChangeTime) >= 1000) {
                ActionManager.getInstance()
                    .create(106)
                    .send(
                        context,
                        "com.ralsadex.shbc.device.watch.EventAction",
                        106203);
                // Recording the send time here, inside the lock, is what makes the later queued
                // runs skip.
                lastChangeTime = SystemClock.elapsedRealtime();
              }
            }
          }
        };
  }
}
