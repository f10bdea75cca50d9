package com.obdarel.wearable.smartband2.clock.provider;

import java.io.Serializable;

/**
 * The week days an alarm repeats on, one bit a day: Monday is 0x01 through Sunday 0x40. No bit set
 * means a one-shot alarm. Written into Alarm.dat inside AlarmItem, so it is Serializable.
 */
public final class RepeatDays implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int MONDAY = 0x01;
	public static final int ALL_DAYS = 0x7f;

	private int bits;

	public RepeatDays(int bits) {
		setDays(bits);
	}

	public int getBits() {
		return bits;
	}

	public void setDays(int bits) {
		this.bits = bits & ALL_DAYS;
	}

	public boolean isRepeating() {
		return bits != 0;
	}

	/**
	 * day is 0 for Monday through 6 for Sunday.
	 */
	public boolean isSet(int day) {
		return (bits & (MONDAY << day)) != 0;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof RepeatDays) && ((RepeatDays) other).bits == bits;
	}

	@Override
	public int hashCode() {
		return bits;
	}

	@Override
	public String toString() {
		return "RepeatDays[0x" + Integer.toHexString(bits) + "]";
	}
}
