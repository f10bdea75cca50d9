/*
 * Keeps the phone's alarms and the watch's alarm slots in step. A run reads alarms from the
 * content provider into clockListBuffer and reads the last saved slot table from Alarm.dat into
 * loadedAlarms. It then reconciles the two to assign slot ids and sends the items left in
 * watchAlarms as one SYNC_ALARM command. The watch's reply is checked against the number sent: a
 * match marks every slot synced and saves the table, while a mismatch resends the whole padded
 * table. Binding to a watch replaces the file with eight free slots, so the next run numbers
 * provider alarms afresh.
 */
package com.obdarel.wearable.smartband2.clock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AlarmSyncService extends Task {
	private String logTag = "AlarmClock";
	/**
	 * Guards Alarm.dat: the loader and both savers hold it, so a read and a rewrite cannot
	 * interleave.
	 */
	private Object fileLock = new Object();
	private final String alarmFilePath = Logger.getFilePath("Alarm.dat");
	/**
	 * Fresh eight-slot table, written to the file only by onBindSuccess.
	 */
	private AlarmList alarmTable = new AlarmList();
	/**
	 * Slot table read from Alarm.dat; reconcileAlarms edits or replaces it, and saveAlarmsToFile
	 * writes it back.
	 */
	private AlarmList loadedAlarms = new AlarmList();
	/**
	 * Items to send next; its size becomes the packet's count byte and is what the watch's reply
	 * is compared with.
	 */
	private AlarmList watchAlarms = new AlarmList();
	/**
	 * Alarms read from the provider on the latest load.
	 */
	private AlarmList clockListBuffer = new AlarmList();

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		CommandProtocol.Command.SET_ALARM.registerCallback(new SetAlarmCallback());
		CommandProtocol.Command.SYNC_ALARM.registerCallback(new SyncAlarmCallback());

		IntentFilter filter = new IntentFilter(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
		filter.addAction("com.jrcom.wearable.smartband2.clock.alarm_changed");
		context.registerReceiver(alarmChangeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		CommandProtocol.Command.SET_ALARM.unregisterAll();
		CommandProtocol.Command.SYNC_ALARM.unregisterAll();
		context.unregisterReceiver(alarmChangeReceiver);
		super.onDestroy();
	}

	/**
	 * Called before each save, so the file is always written from scratch.
	 */
	private void deleteAlarmFile() {
		File file = new File(alarmFilePath);
		if (file.exists()) {
			file.delete();
		}
		Logger.info(logTag, "deleteFile");
	}

	/**
	 * Builds eight slots with ids 1 to 8; the two-argument constructor leaves exist false, so
	 * reconcileAlarms treats every slot as free.
	 */
	private void resetAlarmTable() {
		ArrayList alarms = new ArrayList();
		if (alarms != null) {
			alarms.clear();
		}

		int id = 1;
		while (id < 9) {
			alarms.add(new AlarmItem(id, false));
			++id;
		}
		this.alarmTable.setAlarms(alarms);
	}

	// Here the alarm information has been saved in Alarm.dat
	private void saveTableToFile() {
		// Writes exactly the first eight entries as separate serialized objects after deleting the
		// old file; the table must hold at least eight entries.
		synchronized (this.fileLock) {
			try {
				this.deleteAlarmFile();
				List<AlarmItem> list = this.alarmTable.getAlarms();
				Logger.info(logTag, "saveTableToFile");

				// start保存alarm

				FileOutputStream fileOutputStream = new FileOutputStream(alarmFilePath);
				try {
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

					int n = 0;
					while (n < 8) {
						objectOutputStream.writeObject(list.get(n));
						++n;
					}
					objectOutputStream.close();
				} finally {
					fileOutputStream.close();
				}
			} catch (IOException iOException) {
				Logger.error(this.logTag, "AlarmClockToFile ", iOException);
			}
		}
	}

	/**
	 * Same format as saveTableToFile, but taken from loadedAlarms; reconcileAlarms leaves that
	 * list with at least eight entries, which this loop needs.
	 */
	private void saveAlarmsToFile() {
		synchronized (this.fileLock) {
			try {
				this.deleteAlarmFile();
				List<AlarmItem> list = this.loadedAlarms.getAlarms();
				Logger.info(logTag, "saveToFile");

				// start保存alarm

				FileOutputStream fileOutputStream = new FileOutputStream(alarmFilePath);
				try {
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

					int n = 0;
					while (n < 8) {
						objectOutputStream.writeObject(list.get(n));
						++n;
					}
					objectOutputStream.close();
				} finally {
					fileOutputStream.close();
				}
			} catch (IOException iOException) {
				Logger.error(this.logTag, "AlarmClockToFile ", iOException);
			}
		}
	}

	/**
	 * Reads up to eight AlarmItem objects back. A short file stops at EOF and yields fewer. A
	 * missing file, an unknown class or any other exception, including a failed cast, sets
	 * loadedAlarms to null. reconcileAlarms treats both null and fewer than eight as an unusable
	 * table and rebuilds it.
	 */
	private void loadAlarmsFromFile() {
		synchronized (this.fileLock) {
			int n = 0;
			int readCount = 0;
			List arrayList = new ArrayList();
			boolean success = false;
			try {
				if (arrayList != null) {
					arrayList.clear();
				}
				File file = new File(alarmFilePath);
				if (!file.exists()) {
					success = false;
				} else {
					success = true;
				}
				if (!success) {
					arrayList.clear();
					loadedAlarms.setAlarms(null);
					return;
				}
				FileInputStream fileInputStream = new FileInputStream(alarmFilePath);
				try {
					ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
					readCount = 0;
					while (readCount < 8) {
						++readCount;
						try {
							arrayList.add((AlarmItem) objectInputStream.readObject());
							continue;

						} catch (ClassNotFoundException classNotFoundException) {
							Logger.info(this.logTag, "loadFromFile [error1] " + classNotFoundException.toString());
							arrayList.clear();
							loadedAlarms.setAlarms(null);
							return;
						} catch (EOFException eOFException) {
							// Reaching the end before eight objects keeps what was read so far.
							break;
						}
					}
					objectInputStream.close();
				} finally {
					fileInputStream.close();
				}
			} catch (Exception exception) {
				Logger.info(this.logTag, "loadFromFile [error2] " + exception.toString());
				arrayList.clear();
				loadedAlarms.setAlarms(null);
				return;
			}
			Logger.debug(this.logTag, "loadFromFile alarm size = " + arrayList.size());
			n = 0;
			while (n < arrayList.size()) {
				Logger.info(this.logTag, "[the Read List] mId = " + ((AlarmItem) arrayList.get(n)).getId() + " " + ((AlarmItem) arrayList.get(n)).getYear() + "/" + ((AlarmItem) arrayList.get(n)).getMonth() + "/" + ((AlarmItem) arrayList.get(n)).getDay() + " " + ((AlarmItem) arrayList.get(n)).getHour() + ":"
						+ ((AlarmItem) arrayList.get(n)).getMinute() + " enable = " + ((AlarmItem) arrayList.get(n)).isEnabled() + " exist = " + ((AlarmItem) arrayList.get(n)).isExist() + " sync = " + ((AlarmItem) arrayList.get(n)).isSynced() + " status = "
						+ ((AlarmItem) arrayList.get(n)).isStatus() + " smartalarmenable " + ((AlarmItem) arrayList.get(n)).isSmartAlarmEnabled());
				++n;
			}
			// 上面的循环主要是为了log的输出而已
			this.loadedAlarms.setAlarms((List<AlarmItem>) arrayList);
		}
	}

	/**
	 * Keeps the first of each group of equal alarms and removes later copies in place. The inner
	 * loop walks from the end down to i+1, so a removal never shifts an index still to be visited;
	 * for example [A, B, A, C, B] becomes [A, B, C].
	 */
	private void removeDuplicateAlarms(List<AlarmItem> list) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i))) {
					list.remove(j);
				}
			}
		}
	}

	/**
	 * Decides which slot id each provider alarm gets and which items the watch must receive,
	 * leaving the full table in loadedAlarms and the items to send in watchAlarms. There are three
	 * cases: the saved table is unusable, every saved slot is free, or some slots are in use and
	 * only the differences are sent.
	 */
	private void reconcileAlarms() {
		int i = 0;
		int j = 0;
		// list是从provider中获取的AlarmItem的list
		List<AlarmItem> providerAlarms = this.clockListBuffer.getAlarms();
		// 下面的loadedAlarms对象的alarms是从Alarm.dat读出来的list
		List<AlarmItem> storedSlots = this.loadedAlarms.getAlarms();
		List<AlarmItem> freeSlots = new ArrayList<AlarmItem>();
		List<AlarmItem> usedSlots = new ArrayList<AlarmItem>();

		if (usedSlots != null) {
			usedSlots.clear();
		}
		if (freeSlots != null) {
			freeSlots.clear();
		}

		// 当读取不出Alarm.dat中的alarm列表就用从provider中获取的Alarmlist重建
		if (storedSlots == null || storedSlots.size() < 8) {
			Logger.warn(this.logTag, "LoadFromFile Error ");

			// Placeholders for empty slots repeat on all days, with status true and exist false;
			// padSendAlarms builds the same kind.
			com.obdarel.wearable.smartband2.clock.provider.RepeatDays repeatingDays = new com.obdarel.wearable.smartband2.clock.provider.RepeatDays(com.obdarel.wearable.smartband2.clock.provider.RepeatDays.ALL_DAYS);
			ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();

			if (alarms != null) {
				alarms.clear();
			}
			removeDuplicateAlarms(providerAlarms);
			Logger.debug(this.logTag, "newClockList.size() = " + providerAlarms.size());

			// alarms holds the same objects as providerAlarms, so renumbering the provider items
			// below also renumbers the copies, giving ids 1..n in provider order; with eight or
			// more provider alarms no padding is added.
			Iterator<AlarmItem> iterator = providerAlarms.iterator();
			while (iterator.hasNext()) {
				alarms.add(iterator.next());
			}

			iterator = providerAlarms.iterator();
			while (iterator.hasNext()) {
				iterator.next().setId(i + 1);
				++i;
			}

			// 剩余的位置补足到8个
			while (i < 8) {
				// For example, three provider alarms get ids 1 to 3 and placeholders take ids 4 to
				// 8, giving eight items.
				alarms.add(new AlarmItem(i + 1, repeatingDays, true, false));
				++i;
			}

			i = 0;
			while (i < alarms.size()) {
				Logger.info(this.logTag, "[{LoadFromFile Error} the need saved List] mId = " + alarms.get(i).getId() + " " + alarms.get(i).getYear() + "/" + alarms.get(i).getMonth() + "/" + alarms.get(i).getDay() + " "
						+ alarms.get(i).getHour() + ":" + alarms.get(i).getMinute() + " enable = " + alarms.get(i).isEnabled() + " exist = " + alarms.get(i).isExist() + " sync = " + alarms.get(i).isSynced()
						+ " status = " + alarms.get(i).isStatus() + " smartalarmenable " + alarms.get(i).isSmartAlarmEnabled());
				++i;
			}

			// Watch and saved table share one list, so the whole table, placeholders included, is
			// sent.
			watchAlarms.setAlarms(alarms);
			loadedAlarms.setAlarms(alarms);
			return;
		} else {
			// 将Alarm.dat中读出的闹钟分为存在和不存在两类

			i = 0;
			// storedSlots must hold at least eight entries here, or get() throws.
			while (i < 8) {
				if (!storedSlots.get(i).isExist()) {
					freeSlots.add(storedSlots.get(i));
				} else {
					usedSlots.add(storedSlots.get(i));
				}
				++i;
			}

			// All saved slots are free, as after onBindSuccess: provider alarms are deduplicated,
			// numbered 1..n and copied over the first n saved slots, and only they are sent.
			if (8 == freeSlots.size()) {
				removeDuplicateAlarms(providerAlarms);
				Iterator<AlarmItem> iterator = providerAlarms.iterator();
				i = 0;
				while (iterator.hasNext()) {
					iterator.next().setId(i + 1);
					++i;
				}

				i = 0;
				// Saved slots past n keep their old free items; provider alarms beyond the saved
				// list's size are sent but not stored.
				while (i < providerAlarms.size() && i < storedSlots.size()) {
					storedSlots.set(i, providerAlarms.get(i));
					++i;
				}

				watchAlarms.setAlarms(providerAlarms);

				i = 0;
				while (i < storedSlots.size()) {
					Logger.info(this.logTag, "[{IF} the need saved List] mId = " + storedSlots.get(i).getId() + " " + storedSlots.get(i).getYear() + "/" + storedSlots.get(i).getMonth() + "/" + storedSlots.get(i).getDay() + " " + storedSlots.get(i).getHour() + ":" + storedSlots.get(i).getMinute() + " enable = "
							+ storedSlots.get(i).isEnabled() + " exist = " + storedSlots.get(i).isExist() + " sync = " + storedSlots.get(i).isSynced() + " status = " + storedSlots.get(i).isStatus() + " smartalarmenable " + storedSlots.get(i).isSmartAlarmEnabled());
					++i;
				}
			} else {
				// Both lists start as copies, and the removeAll calls below leave only items with
				// no equal on the other side; because equals ignores id, an unchanged alarm
				// cancels out even when the provider numbered it differently.
				List<AlarmItem> removedAlarms = new ArrayList<AlarmItem>();
				List<AlarmItem> addedAlarms = new ArrayList<AlarmItem>();
				if (removedAlarms != null) {
					removedAlarms.clear();
				}
				if (addedAlarms != null) {
					addedAlarms.clear();
				}

				Iterator<AlarmItem> iterator = usedSlots.iterator();
				while (iterator.hasNext()) {
					removedAlarms.add(iterator.next());
				}
				iterator = providerAlarms.iterator();
				while (iterator.hasNext()) {
					addedAlarms.add(iterator.next());
				}

				// addedAlarms: 新增或变化的闹钟, removedAlarms: 已删除或变化的闹钟
				addedAlarms.removeAll(usedSlots);
				removedAlarms.removeAll(providerAlarms);

				// With equal counts, each added alarm takes the slot id of the removed alarm at
				// the same index. Example: used A (id 1) and B (id 2), provider now A and C, so
				// added is [C], removed is [B], and C gets id 2.
				if (addedAlarms.size() == removedAlarms.size()) {
					i = 0;
					while (i < addedAlarms.size()) {
						addedAlarms.get(i).setId(removedAlarms.get(i).getId());
						++i;
					}
				} else if (addedAlarms.size() > removedAlarms.size()) {
					i = 0;
					while (i < removedAlarms.size()) {
						addedAlarms.get(i).setId(removedAlarms.get(i).getId());
						++i;
					}

					int freeIndex = 0;
					while (i < addedAlarms.size()) {
						if (freeIndex < freeSlots.size()) {
							addedAlarms.get(i).setId(freeSlots.get(freeIndex).getId());
							++freeIndex;
						}
						++i;
					}
				} else {

					// Fewer added than removed: leftover removed alarms are marked status true,
					// exist false and synced false, then appended to addedAlarms, so the watch
					// gets them with status byte 1 and the saved table holds them as free slots.
					i = 0;
					while (i < addedAlarms.size()) {
						addedAlarms.get(i).setId(removedAlarms.get(i).getId());
						++i;
					}
					while (i < removedAlarms.size()) {
						removedAlarms.get(i).setStatus(true);
						removedAlarms.get(i).setExist(false);
						removedAlarms.get(i).setSynced(false);
						addedAlarms.add(removedAlarms.get(i));
						++i;
					}

				}

				// usedSlots now holds the new occupant of each used slot, sorted by id.
				usedSlots.removeAll(removedAlarms);

				usedSlots.addAll(addedAlarms);

				Collections.sort(usedSlots, new Comparator() {
					@Override
					public int compare(Object object, Object object2) {
						return this.compareIds((AlarmItem) object, (AlarmItem) object2);
					}

					public int compareIds(AlarmItem alarmBean, AlarmItem alarmBean2) {
						return alarmBean.getId() - alarmBean2.getId();
					}
				});

				// The saved table is rebuilt as eight bare items with ids 1 to 8, each replaced by
				// the used-slot item with the same id; unmatched slots stay bare with exist false,
				// and an item whose id is outside 1 to 8 is not stored.
				storedSlots.clear();
				i = 1;
				while (i < 9) {
					storedSlots.add(new AlarmItem(i));
					++i;
				}
				// 下面就是将storedSlots更新
				i = 0;
				while (i < storedSlots.size()) {
					j = 0;
					while (j < usedSlots.size()) {
						if (storedSlots.get(i).getId() == usedSlots.get(j).getId()) {
							storedSlots.set(i, usedSlots.get(j));
							break;
						}
						++j;
					}
					++i;
				}
				i = 0;
				while (i < storedSlots.size()) {
					Logger.info(this.logTag, "[The need saved List] mId = " + storedSlots.get(i).getId() + " " + storedSlots.get(i).getYear() + "/" + storedSlots.get(i).getMonth() + "/" + storedSlots.get(i).getDay() + " " + storedSlots.get(i).getHour() + ":" + storedSlots.get(i).getMinute() + " enable = "
							+ storedSlots.get(i).isEnabled() + " exist = " + storedSlots.get(i).isExist() + " sync = " + storedSlots.get(i).isSynced() + " status = " + storedSlots.get(i).isStatus() + " smartalarmenable " + storedSlots.get(i).isSmartAlarmEnabled());
					++i;
				}
				// Only the changes are sent; with no differences this list is empty and nothing
				// goes out.
				watchAlarms.setAlarms(addedAlarms);
			}
		}
	}

	/**
	 * Called once the watch confirms the count, just before the table is saved.
	 */
	public void markAlarmsSynced() {
		List<AlarmItem> list = loadedAlarms.getAlarms();
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setSynced(true);
		}
	}

	/**
	 * Rebuilds the full slot table from the saved list, keeping each existing alarm and its id and
	 * putting a placeholder in every other slot. The same list object is then both sent and saved.
	 */
	public void padSendAlarms() {
		List<AlarmItem> slots = loadedAlarms.getAlarms();
		List<AlarmItem> list = new ArrayList<AlarmItem>();
		com.obdarel.wearable.smartband2.clock.provider.RepeatDays repeatingDays = new com.obdarel.wearable.smartband2.clock.provider.RepeatDays(com.obdarel.wearable.smartband2.clock.provider.RepeatDays.ALL_DAYS);
		for (int i = 0; i < slots.size(); i++) {
			AlarmItem item = slots.get(i);
			// Placeholders keep the slot's id, so the resend covers every slot in order, for
			// example eight items for a full table.
			list.add(item.isExist() ? item : new AlarmItem(item.getId(), repeatingDays, true, false));
		}
		watchAlarms.setAlarms(list);
		loadedAlarms.setAlarms(list);
	}

	/**
	 * The first reply byte must equal the number of alarms just sent. A match saves loadedAlarms
	 * with every slot marked synced, while a mismatch rebuilds watchAlarms as the whole padded
	 * table and sends it again.
	 */
	class SyncAlarmCallback implements CommandProtocol.DataListener {
		@Override
		public boolean onData(long appData, int cmd, byte[] data) {
			Logger.debug(logTag, "[SyncAlarmKeyCallback] send clock Size = " + watchAlarms.size());
			Logger.debug(logTag, "[watch Return] buf[0] = " + data[0]);
			if (data[0] == watchAlarms.size()) {

				Logger.info(logTag, "Watch Return right");
				markAlarmsSynced();
				saveAlarmsToFile();
			} else {
				Logger.info(logTag, "Watch Return wrong length");
				padSendAlarms();
				sendAllAlarms();
			}

			return true;
		}
	}

	class SetAlarmCallback implements CommandProtocol.DataListener {
		@Override
		public boolean onData(long appData, int cmd, byte[] data) {
			// Replies shorter than two bytes return false; otherwise a nonzero first byte is
			// logged as a failure and true is returned.
			if (data.length < 2) {
				return false;
			} else {
				if (data[0] != 0) {
					AlarmLog.logWarning("SetAlarm fail");
				}
				return true;
			}
		}
	}

	private BroadcastReceiver alarmChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			int eventId = intent.getIntExtra("extra.sync.event.id", 0);
			if (BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action) && eventId == CommandProtocol.Command.SYNC_SETTINGS_ALARM_REMINDER.code) {
				return;
			}

			// A change to the phone's alarms triggers notifyChanged() from Task.
			if ("com.jrcom.wearable.smartband2.clock.alarm_changed".equals(action)) {
				notifyChanged();
			}
		}
	};

	/**
	 * Writes eight free slots to Alarm.dat, so the next reconcileAlarms takes the all-free branch
	 * and numbers provider alarms from 1.
	 */
	@Override
	public void onBindSuccess() {
		super.onBindSuccess();
		AlarmLog.logInfo("onBindSuccess Step");

		deleteAlarmFile();
		resetAlarmTable();
		saveTableToFile();
	}

	/**
	 * The order matters: reconcileAlarms reads clockListBuffer and loadedAlarms, which the two
	 * loads fill, and sendAllAlarms sends what it leaves in watchAlarms.
	 */
	@Override
	public void run() {
		update();
		Logger.debug(logTag, "run Step");
		loadAlarmsFromProvider();
		loadAlarmsFromFile();
		reconcileAlarms();
		sendAllAlarms();
	}

	/**
	 * The payload is one count byte followed by one fixed-size record per alarm: ten bytes on
	 * watch type 2 and nine otherwise. For example, three alarms on type 2 give 1 + 3 × 10 = 31
	 * bytes; nothing is sent when the count is zero.
	 */
	private void sendAllAlarms() {
		BleCmdManager.getInstance();
		int count = getAlarmCount();

		AlarmLog.logInfo("[setAllAlarm] count: " + count);

		if (count > 0) {
			if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
				// 每个闹钟10字节

				byte[] data = new byte[count * 10 + 1];
				int idx = 0;
				int off = 0;

				data[idx++] = (byte) count;
				off++;

				for (int i = 0; i < count; i++) {
					byte[] src = buildAlarmPacket(i);
					System.arraycopy(src, 0, data, off, 10);
					off += 10;
				}

				Logger.logBytes(logTag, data, data.length);
				CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_ALARM, data);
			} else {
				// 每个闹钟9字节

				byte[] data = new byte[count * 9 + 1];
				int idx = 0;
				int off = 0;

				data[idx++] = (byte) count;
				off++;

				for (int i = 0; i < count; i++) {
					byte[] src = buildAlarmPacket(i);
					System.arraycopy(src, 0, data, off, 9);
					off += 9;
				}

				Logger.logBytes(logTag, data, data.length);
				CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_ALARM, data);
			}
		}
	}

	/**
	 * If nothing is queued, the provider load, file load and reconcile run again, so a send
	 * outside run() still has data; the count can still come out zero.
	 */
	private int getAlarmCount() {
		if (this.watchAlarms.size() == 0) {
			this.loadAlarmsFromProvider();
			this.loadAlarmsFromFile();
			this.reconcileAlarms();
		}
		return this.watchAlarms.size();
	}

	@Override
	public void onConnect() {
		AlarmLog.logInfo("onConnect ");
		super.onConnect();
	}

	/**
	 * Record layout: id, status as 1 or 0, year minus 2000, month, day, hour, minute, a zero byte
	 * and the weekday byte, plus on watch type 2 a tenth byte for the smart-alarm flag.
	 */
	private byte[] buildAlarmPacket(int alarmid) {
		byte[] data;
		int weekdays = 0;
		if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
			AlarmItem bean = this.watchAlarms.getAlarm(alarmid);
			data = new byte[10];
			data[0] = (byte) bean.getId();
			data[1] = (byte) (bean.isStatus() ? 1 : 0);

			data[2] = (byte) (bean.getYear() - 2000);
			data[3] = (byte) bean.getMonth();
			data[4] = (byte) bean.getDay();
			data[5] = (byte) bean.getHour();
			data[6] = (byte) bean.getMinute();
			data[7] = (byte) 0;
			// bit0: enabled, bit1-7: Monday..Sunday
			if (bean.isEnabled())
				weekdays = weekdays | (1 << 0);
			if (bean.isMonday())
				weekdays = weekdays | (1 << 1);
			if (bean.isTuesday())
				weekdays = weekdays | (1 << 2);
			if (bean.isWednesday())
				weekdays = weekdays | (1 << 3);
			if (bean.isThursday())
				weekdays = weekdays | (1 << 4);
			if (bean.isFriday())
				weekdays = weekdays | (1 << 5);
			if (bean.isSaturday())
				weekdays = weekdays | (1 << 6);
			if (bean.isSunday())
				weekdays = weekdays | (1 << 7);
			// Example: an enabled alarm on Monday and Friday has repeat bits 0x01 and 0x10, which
			// become bits 1 and 5 here; with bit 0 set, that gives 0x23.
			data[8] = (byte) weekdays;

			{
				data[9] = (byte) (bean.isSmartAlarmEnabled() ? 1 : 0);
			}

			Logger.debugBytes(this.logTag, data, data.length);
		} else {
			AlarmItem alarmBean = this.watchAlarms.getAlarm(alarmid);
			data = new byte[9];
			data[0] = (byte) alarmBean.getId();
			data[1] = (byte) (alarmBean.isStatus() ? 1 : 0);

			data[2] = (byte) (alarmBean.getYear() - 2000);
			data[3] = (byte) alarmBean.getMonth();
			data[4] = (byte) alarmBean.getDay();
			data[5] = (byte) alarmBean.getHour();
			data[6] = (byte) alarmBean.getMinute();
			data[7] = (byte) 0;
			if (alarmBean.isEnabled())
				weekdays = weekdays | (1 << 0);
			if (alarmBean.isMonday())
				weekdays = weekdays | (1 << 1);
			if (alarmBean.isTuesday())
				weekdays = weekdays | (1 << 2);
			if (alarmBean.isWednesday())
				weekdays = weekdays | (1 << 3);
			if (alarmBean.isThursday())
				weekdays = weekdays | (1 << 4);
			if (alarmBean.isFriday())
				weekdays = weekdays | (1 << 5);
			if (alarmBean.isSaturday())
				weekdays = weekdays | (1 << 6);
			if (alarmBean.isSunday())
				weekdays = weekdays | (1 << 7);
			data[8] = (byte) weekdays;

			Logger.debugBytes(this.logTag, data, data.length);
		}

		return data;
	}

	/**
	 * Turns each provider alarm into an AlarmItem with exist true and id i + 1, its position in
	 * the provider list; repeating alarms keep date fields at 0, and one-time alarms take the date
	 * of their first AlarmInstance.
	 */
	private void loadAlarmsFromProvider() {
		ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
		ContentResolver contentResolver = context.getContentResolver();

		AlarmItem item;
		List<Alarm> clockList = Alarm.getAlarms(contentResolver, null, new String[0]);

		for (int i = 0; i < clockList.size(); i++) {
			Alarm alarm = clockList.get(i);
			if (alarm.repeatDays.isRepeating()) {
				item = new AlarmItem(alarm.enabled, i + 1, 0, 0, 0, alarm.hour, alarm.minutes, alarm.repeatDays, true, alarm.smartAlarmEnabled);
			} else {

				List<com.obdarel.wearable.smartband2.clock.provider.AlarmInstance> instances = com.obdarel.wearable.smartband2.clock.provider.AlarmInstance.getInstances(contentResolver, alarm.id);
				// An alarm without an instance is skipped, leaving a gap in the ids; when there
				// are several instances, all are logged and the first is used.
				if (instances.size() == 0) {
					AlarmLog.logError("The instance of alarm id: " + alarm.id + " is 0");
					continue;
				}

				if (instances.size() > 1) {
					AlarmLog.logError("The instance of alarm id: " + alarm.id + " is " + instances.size());
					for (int j = 0; j < instances.size(); j++) {
						AlarmLog.logError("[" + j + "] " + instances.get(j));
					}
				}

				com.obdarel.wearable.smartband2.clock.provider.AlarmInstance nexInstance = instances.get(0);
				// The month is stored as the instance's month plus one, so 0 becomes 1.
				item = new AlarmItem(alarm.enabled, i + 1, nexInstance.year, nexInstance.month + 1, nexInstance.day, alarm.hour, alarm.minutes, alarm.repeatDays, true, alarm.smartAlarmEnabled);

			}
			alarms.add(item);
		}

		this.clockListBuffer.setAlarms(alarms);
		Logger.debug(logTag, "mClockListBuffer getListSize: " + this.clockListBuffer.size() + " ");
	}

}
