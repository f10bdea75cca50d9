package com.obdarel.wearable.smarthome;

import android.content.Intent;

/**
 * State of the link with the smart-home box. The box opens a data request with opcode 199201 and
 * closes it with 199202; while it is open the manager is enabled, and the band sync keeps running
 * in real-time mode and checks again every few seconds (BaseSyncTask.isSyncPending). Busy is set
 * once the box has talked to the app, after which dashboard changes are reported to it.
 */
public class ActionManager {
  public static final int OPCODE_SYNC_START = 199201;
  public static final int OPCODE_SYNC_COMPLETE = 199202;

  private static ActionManager instance;

  private volatile boolean enabled = false;
  private volatile boolean busy = false;

  private ActionManager() {}

  public static synchronized ActionManager getInstance() {
    if (instance == null) {
      instance = new ActionManager();
    }
    return instance;
  }

  /** True while a data request of the box is open. */
  public boolean isEnabled() {
    return enabled;
  }

  public ActionMessage fromIntent(Intent intent) {
    return ActionMessage.fromIntent(intent);
  }

  public void setBusy(boolean busy) {
    this.busy = busy;
  }

  public boolean isBusy() {
    return busy;
  }

  /** Closes the open data request; message is the box's closing message. */
  public void complete(ActionMessage message) {
    enabled = false;
    Logger.info("complete:" + message);
  }

  /** A new message from the app for device, e.g. 106 for the watch; send gives it its opcode. */
  public ActionMessage create(int device) {
    return ActionMessage.create(device, 0);
  }

  /** Called by ActionMessage.dispatch for every received message. */
  void onMessage(ActionMessage message) {
    if (message.getOpcode() == OPCODE_SYNC_START) {
      enabled = true;
      Logger.info("data request open:" + message);
    }
  }
}
