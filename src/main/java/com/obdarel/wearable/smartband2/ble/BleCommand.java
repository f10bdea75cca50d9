/*
 * Represents one band command, keyed by an id and sub-id, whose name must match a constant of the
 * shared Command enum. Instances are collected in a static registry that
 * BleProtocol.dispatchPacket scans to match incoming items. dispatch turns each item's bytes into
 * a typed BleCallback call chosen by that enum constant. Unlisted constants go to an optional
 * CommandHandler, and the generic result callback is the fallback.
 */
package com.obdarel.wearable.smartband2.ble;

import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class BleCommand {

	/**
	 * Returning true means the handler consumed the item; false, or no handler at all, makes
	 * dispatch report onCommonCmdCallback with result 0.
	 */
	public static interface CommandHandler {
		public boolean handleCommand(int commandId, int eventId, long eventTime,
				int sid, byte[] data);
	}

	public final int id;

	public final int subId;

	private boolean enabled = true;

	private boolean ack = false;

	private String name;

	private CommandHandler handler;

	private final int payloadLength;

	/**
	 * Stays null until the first register call, and getAll returns this same list rather than a
	 * copy.
	 */
	public static List<BleCommand> commands = null;

	// Initializer
	public BleCommand(String name, int id, int subId, boolean enabled,
			boolean ack, int payloadLength) {
		this.id = id;
		this.subId = subId;
		handler = null;
		this.enabled = enabled;
		this.name = name;
		this.ack = ack;
		this.payloadLength = payloadLength;
	}

	// Accessors
	public String getName() {
		return name;
	}

	public void setHandler(CommandHandler handler) {
		this.handler = handler;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Command ids 3 and 4 get priority 2; every other id gets 4.
	 */
	public int getPriority() {
		int priority = 4;

		if (this.id == 3 || this.id == 4) {
			priority = 2;
		}

		return priority;
	}

	public int getPayloadLength() {
		return this.payloadLength;
	}

	// Register
	public static synchronized void register(BleCommand cmd) {
		if (commands == null) {
			commands = new ArrayList<BleCommand>();
		}

		commands.add(cmd);
	}

	public static synchronized List<BleCommand> getAll() {
		return commands;
	}

	// Handler

	public void dispatch(BleProtocol.BleCallback callback, long time, int sid, byte[] data) {
		// A name that is not an enum constant is reported as a generic result of 0, and no typed
		// callback runs.
		Command command = lookupCommand(getName());
		if (command == null) {
			callback.onCommonCmdCallback(time, sid, 0);

			return;
		}
		switch (command) {

		case QUICK_BIND:
			// Success requires at least one byte with the first byte equal to 0, and the raw bytes
			// are also forwarded unchanged.
			boolean res = data != null && data.length >= 1 && data[0] == 0 ? true
					: false;
			callback.onBindQuickBindCallback(time, res);
			callback.onGetCUREFDataCallback(time, data);
			break;
		case BIND:
			callback.onBindBindCallback(time,
					data != null && data.length >= 1 && data[0] == 0 ? true
							: false);
			callback.onGetCUREFDataCallback(time, data);
			break;
		case LOGIN:
			// Login needs exactly one byte; the code passed on is that byte, or -1 when the length
			// differs.
			callback.onBindLoginCallback(time,
					data != null && data.length == 1 && data[0] == 0 ? true
							: false, data != null && data.length == 1 ? data[0]
							: -1);
			break;
		case PROTO_CHECK:
			if (data != null && data.length >= 2) {
				callback.onCheckProtocolVersionCallback(-1, data[0], data[1]);
			} else {
				callback.onCheckProtocolVersionCallback(-1, -1, -1);
			}
			break;
		case APK_MCU_VERSION:
			int version = 0;
			if (data != null && data.length >= 4)
				version = MathUtil.readLittleEndianInt(data, 0);
			// The version comes from the first four bytes as little-endian, or is 0 if fewer bytes
			// arrive. The first argument is 2 minus it, so version 2 yields 0.
			callback.onGetProtocolVersionCallback(
					2 - version,
					2,
					version);
			break;
			
		case APK_MCU_CONNECTED:
			callback.onConnected();
			break;
		case SPEED_CONTROL_REQ:
			
			break;
		case SPEED_CONTROL_RSP:
			boolean ok = true;
			// Success requires exactly one byte equal to 1; null, empty, longer or other values
			// give false.
			if (data == null || data.length != 1 || data[0] != 1) {
				ok = false;
			}
			callback.onSetSpeedRsp(ok);
			break;
		default:
			if (!(this.handler != null && handler.handleCommand(id, subId,
					time, sid, data))) {
				callback.onCommonCmdCallback(time, sid, 0);
			}
		}
	}

	public boolean isAck() {
		return this.ack;
	}

	private static Command lookupCommand(String cmdName) {
		try {
			return Command.valueOf(cmdName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static BleCommand fromName(String cmdName) {

		Command cmd = lookupCommand(cmdName);

		if (cmd == null) {
			return null;
		}

		// Maps enum group to id, code to subId, isStartCommand to ack and getTypeIndex to
		// payloadLength. The new instance is not added to the registry.
		return new BleCommand(cmd.name(), cmd.group, cmd.code,
				cmd.getEnabled(), cmd.isStartCommand(), cmd.getTypeIndex());
	}
}
