package com.obdarel.wearable.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Set;
import java.util.TreeSet;

/**
 * One message of the smart-home box protocol, carried as a broadcast Intent: the action names the
 * device and direction (e.g. com.ralsadex.shbc.device.airconditioning.ControlAction), the int
 * extra "opcode" names the operation and the long extra "timestamp" says when it was made. An
 * opcode has six digits: the first three are the device (101 air conditioning, 102 air purifier,
 * 103 valve, 104 gas sensor, 105 ventilator, 106 watch, 199 box), so 101102 asks the air
 * conditioning for its switch. The device's values travel as extras (power, mode, fan_speed,
 * temperature).
 */
public class ActionMessage {
  public static final String EXTRA_OPCODE = "opcode";
  public static final String EXTRA_TIMESTAMP = "timestamp";
  public static final String EXTRA_POWER = "power";
  public static final String EXTRA_MODE = "mode";
  public static final String EXTRA_FAN_SPEED = "fan_speed";
  public static final String EXTRA_TEMPERATURE = "temperature";

  /** Where dispatched values are kept per device, and where new messages take them from. */
  private static SharedPreferences preferences;

  private final int device;
  private int opcode;
  private long timestamp;
  private String action;
  private final Bundle values = new Bundle();

  ActionMessage(int device, int opcode, long timestamp) {
    this.device = device;
    this.opcode = opcode;
    this.timestamp = timestamp;
  }

  /**
   * A message for device, made now. It starts with the device's last known values, so a message
   * sent without setting any value repeats the known state.
   */
  public static ActionMessage create(int device, int opcode) {
    ActionMessage message = new ActionMessage(device, opcode, System.currentTimeMillis());
    message.loadValues();
    return message;
  }

  /** A message for the device that the opcode names, e.g. 102101 gives device 102. */
  public static ActionMessage forAction(int opcode) {
    return create(opcode / 1000, opcode);
  }

  /**
   * Reads a received Intent. Without a "timestamp" extra the time of receipt is used. Every other
   * extra except "opcode" is kept as a value.
   */
  static ActionMessage fromIntent(Intent intent) {
    int opcode = intent.getIntExtra(EXTRA_OPCODE, 0);
    ActionMessage message =
        new ActionMessage(
            opcode / 1000, opcode, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
    message.action = intent.getAction();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      message.values.putAll(extras);
      message.values.remove(EXTRA_OPCODE);
      message.values.remove(EXTRA_TIMESTAMP);
    }
    return message;
  }

  public static void setPreferences(SharedPreferences prefs) {
    preferences = prefs;
  }

  public int getDevice() {
    return device;
  }

  public int getOpcode() {
    return opcode;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getAction() {
    return action;
  }

  public Bundle getValues() {
    return values;
  }

  public void setPower(boolean power) {
    values.putBoolean(EXTRA_POWER, power);
  }

  public void setMode(String mode) {
    values.putString(EXTRA_MODE, mode);
  }

  public void setFanSpeed(String fanSpeed) {
    values.putString(EXTRA_FAN_SPEED, fanSpeed);
  }

  public void setTemperature(String temperature) {
    values.putString(EXTRA_TEMPERATURE, temperature);
  }

  /** Broadcasts this message as action with opcode, stamped with the time of sending. */
  public void send(Context context, String action, int opcode) {
    this.action = action;
    this.opcode = opcode;
    this.timestamp = System.currentTimeMillis();
    Intent intent = new Intent(action);
    intent.putExtras(values);
    intent.putExtra(EXTRA_OPCODE, opcode);
    intent.putExtra(EXTRA_TIMESTAMP, timestamp);
    context.sendBroadcast(intent);
    Logger.info(Logger.formatTimestamp(timestamp) + " send:" + this);
  }

  /** Answers a received message on action, with the same opcode and values. */
  public void reply(Context context, String action) {
    send(context, action, opcode);
  }

  /**
   * Hands a received message on: the box's own opcodes go to ActionManager, and the values a
   * device reports are kept as its last known state.
   */
  public void dispatch() {
    ActionManager.getInstance().onMessage(this);
    storeValues();
  }

  private String key(String name) {
    return "smarthome." + device + "." + name;
  }

  private void storeValues() {
    SharedPreferences prefs = preferences;
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    boolean changed = false;
    if (values.containsKey(EXTRA_POWER)) {
      editor.putBoolean(key(EXTRA_POWER), values.getBoolean(EXTRA_POWER));
      changed = true;
    }
    for (String name : new String[] {EXTRA_MODE, EXTRA_FAN_SPEED, EXTRA_TEMPERATURE}) {
      if (values.containsKey(name)) {
        editor.putString(key(name), String.valueOf(values.get(name)));
        changed = true;
      }
    }
    if (changed) {
      editor.apply();
    }
  }

  private void loadValues() {
    SharedPreferences prefs = preferences;
    if (prefs == null) {
      return;
    }
    if (prefs.contains(key(EXTRA_POWER))) {
      values.putBoolean(EXTRA_POWER, prefs.getBoolean(key(EXTRA_POWER), false));
    }
    for (String name : new String[] {EXTRA_MODE, EXTRA_FAN_SPEED, EXTRA_TEMPERATURE}) {
      if (prefs.contains(key(name))) {
        values.putString(name, prefs.getString(key(name), null));
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ActionMessage{");
    sb.append("action=").append(action);
    sb.append(", device=").append(device);
    sb.append(", opcode=").append(opcode);
    sb.append(", timestamp=").append(timestamp);
    Set<String> keys = new TreeSet<String>(values.keySet());
    for (String k : keys) {
      sb.append(", ").append(k).append('=').append(values.get(k));
    }
    return sb.append('}').toString();
  }
}
