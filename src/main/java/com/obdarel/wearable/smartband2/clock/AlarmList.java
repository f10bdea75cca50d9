/*
 * Wraps a replaceable list of alarm items; setAlarms stores the caller's reference, so later
 * changes through either reference are shared.
 */
package com.obdarel.wearable.smartband2.clock;

import java.util.ArrayList;
import java.util.List;

public class AlarmList {
	public List<AlarmItem> alarms = new ArrayList<AlarmItem>();

	public int size() {
		return this.alarms.size();
	}

	public AlarmItem getAlarm(int index) {
		return this.alarms.get(index);
	}

	public void setAlarms(List<AlarmItem> alarms) {
		this.alarms = alarms;
	}

	public List<AlarmItem> getAlarms() {
		return this.alarms;
	}
}
