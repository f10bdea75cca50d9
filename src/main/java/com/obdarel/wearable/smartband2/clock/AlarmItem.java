/*
 * Holds one alarm slot as it is exchanged with the watch: a one-time date or a repeating schedule,
 * plus flags for whether the slot is occupied, whether it was sent, and its status byte. Items are
 * Serializable because the sync service writes them to a file and reads them back. Equality looks
 * only at the schedule, so two items with different ids can be equal. Whether the smart-alarm flag
 * counts depends on the watch type BleStateManager reports at the moment of the call.
 */
package com.obdarel.wearable.smartband2.clock;

import com.obdarel.wearable.common.BleStateManager;

import java.io.Serializable;

public class AlarmItem implements Serializable {
	private long id;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	private boolean enabled;
	/**
	 * Stays null after the one- and two-argument constructors.
	 */
	private com.obdarel.wearable.smartband2.clock.provider.RepeatDays repeatDays;
	/**
	 * status, exist and synced start false unless a constructor or setter changes them; only the
	 * four-argument constructor sets status.
	 */
	private boolean status = false;
	private boolean smartAlarmEnabled;
	private boolean exist = false;
	private boolean synced = false;

	public AlarmItem(long id) {
		this.id = id;
	}

	public AlarmItem(long id, com.obdarel.wearable.smartband2.clock.provider.RepeatDays repeatingDay, boolean Status, boolean smartAlarmEnabled) {
		this.id = id;
		this.repeatDays = repeatingDay;
		this.status = Status;
		this.smartAlarmEnabled = smartAlarmEnabled;
	}

	public AlarmItem(long id, boolean smartAlarmEnabled) {
		this.id = id;
		this.smartAlarmEnabled = smartAlarmEnabled;
	}

	public AlarmItem(boolean enable, long id, int year, int month, int day, int hour, int minute, com.obdarel.wearable.smartband2.clock.provider.RepeatDays repeatingDay, boolean exist, boolean smartAlarmEnabled) {
		this.id = id;
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.repeatDays = repeatingDay;
		this.enabled = enable;
		this.exist = exist;
		this.smartAlarmEnabled = smartAlarmEnabled;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setStatus(boolean status) {
		this.status = status;

	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean isExist() {
		return this.exist;
	}

	public boolean isSynced() {
		return this.synced;
	}

	public com.obdarel.wearable.smartband2.clock.provider.RepeatDays getRepeatDays() {
		return repeatDays;
	}

	public boolean isStatus() {
		return status;
	}

	public boolean isSmartAlarmEnabled() {
		return smartAlarmEnabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The long id is narrowed with a plain cast, so only its low 32 bits survive.
	 */
	public int getId() {
		return (int) id;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	/**
	 * repeatDays must be set before any day query, because the one- and two-argument constructors
	 * leave it null.
	 */
	private boolean hasFlag(int flags) {
		return (repeatDays.getBits() & flags) != 0;
	}

	/**
	 * The masks run from Monday at 0x01 to Sunday at 0x40; the packet builder shifts each up one
	 * place to make room for the enabled bit.
	 */
	public boolean isMonday() {
		return hasFlag(0x01);
	}

	public boolean isTuesday() {
		return hasFlag(0x02);
	}

	public boolean isWednesday() {
		return hasFlag(0x04);
	}

	public boolean isThursday() {
		return hasFlag(0x08);
	}

	public boolean isFriday() {
		return hasFlag(0x10);
	}

	public boolean isSaturday() {
		return hasFlag(0x20);
	}

	public boolean isSunday() {
		return hasFlag(0x40);
	}

	/**
	 * Compares date, time, enabled flag and repeat days, and ignores id, status, exist and synced,
	 * so removeAll in the sync service matches alarms whatever their slot id.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other == null)
			return false;

		if (!(other instanceof AlarmItem)) {
			return false;
		}
		AlarmItem object = (AlarmItem) other;

		if (getYear() != object.getYear()) {
			return false;
		}
		if (getMonth() != object.getMonth()) {
			return false;
		}
		if (getDay() != object.getDay()) {
			return false;
		}
		if (getHour() != object.getHour()) {
			return false;
		}
		if (getMinute() != object.getMinute()) {
			return false;
		}
		if (isEnabled() != object.isEnabled()) {
			return false;
		}
		if (getRepeatDays() == null ? object.getRepeatDays() != null : !getRepeatDays().equals(object.getRepeatDays())) {
			return false;
		}

		// The smart-alarm flag counts only while the current watch type is 2, so the same pair can
		// compare equal or not depending on the connected watch.
		if (BleStateManager.getInstance().getCurrentWatchType() == 2) {
			if (isSmartAlarmEnabled() != object.isSmartAlarmEnabled()) {
				return false;
			}
		}

		return true;
	}
}
