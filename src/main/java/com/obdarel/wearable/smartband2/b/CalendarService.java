/*
 * Mirrors upcoming Android calendar instances onto a band over BLE commands and keeps a file
 * snapshot of the last confirmed sync. A sync goes from sendModifiedEvents to refreshEventList
 * (queryInstances, hasActiveAlert, loadEventDetails, loadReminders) and loadEventsFromFile. It
 * then compares the fresh list with the snapshot by event id and sends delete, add and update
 * commands, then SYNC_END_CALENDER with the event count. The SYNC_END_CALENDER reply either saves
 * the list to calendarFile or deletes the file. A GET_CALENDER_LIST reply reconciles the band's id
 * and modify-time list against the same events list, which every path touches under eventsLock.
 * Provider changes, time-set broadcasts and calendar-reminder settings syncs call notifyChanged,
 * with repeated broadcasts debounced to one second through a Timer.
 */
package com.obdarel.wearable.smartband2.b;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.permission.PermissionUtils;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarService extends Task {
    /**
     * Serialized events from the last sync whose SYNC_END_CALENDER count matched. saveToFile
     * writes it, loadEventsFromFile and dumpCalendar read it, and deleteFile removes it so the
     * next sync starts from an empty snapshot.
     */
    private static final String calendarFile = Logger.getFilePath("calendar.dat");
    /**
     * Snapshot read back from calendarFile for comparison. loadEventsFromFile resets each status
     * to 0 so that the matching in sendModifiedEvents starts from scratch whatever status was
     * serialized.
     */
    private List<CalendarEvent> eventsFromFile;
    private BleCmdManager bleManager;
    /**
     * Optional Events column; when the provider cursor does not return it at an index above 0,
     * modifyTime stays 0L and the GET_CALENDER_LIST reconciliation always resends that event.
     */
    private final String modifyTimeColumn = "modifyTime";

    /**
     * One calendar instance together with its event details and up to five reminders. It is
     * Serializable so saveToFile can write it to calendarFile, and toBytes gives the 134-byte
     * record sent with the ADD, UPDATE and SET commands.
     */
    public static class CalendarEvent implements Serializable {

        public int status;  //0 add 1 not send(has same) 3 update
        public String title;
        public String location;
        public String description;
        public int eventId;
        /**
         * Whole hours only: loadEventDetails divides the offset with integer division, so a +5:30
         * zone gives 5 and a -3:30 zone gives -3.
         */
        public int timeZoneOffset;    //offset from UTC in hours
        public int allDay;
        public int hasAlarm;          //Reminder 0:off  1:on
        private byte rule;            //Repeat 0:Once 1:Daily 2:Weekly 3:Monthly by weekday 4:Monthly by date 5:Yearly
        private byte ruleParameter1;
        private byte ruleParameter2;
        private byte ruleParameter3;
        private byte ruleParameter4;
        public long dtStart;          //instance begin in millis
        public long dtEnd;
        /**
         * Copied from the Instances startMinute and endMinute columns and sent as 16-bit
         * little-endian values.
         */
        public int startMinute;
        public int endMinute;
        /**
         * -1 marks an unused slot; loadReminders fills the slots in cursor order, and toBytes
         * encodes -1 as 0xFF 0xFF.
         */
        public int reminder1Minutes = -1;       //Reminder minutes before EventBeginTime
        public int reminder2Minutes = -1;
        public int reminder3Minutes = -1;
        public int reminder4Minutes = -1;
        public int reminder5Minutes = -1;
        /**
         * Only the low 32 bits reach the band in toBytes, and GET_CALENDER_LIST replies carry 32
         * bits back for comparison.
         */
        public long modifyTime = 0L;
        public int reminderCount = 0;

        /**
         * Field-by-field equality covering every encoded field plus status; location and
         * description are not compared. Titles match when both are null or equal. Because status
         * is compared, sendModifiedEvents calls this only while both sides still have status 0.
         */
        public boolean isSameAs(CalendarEvent mCalendarEvent) {
            if (mCalendarEvent == null) {
                return false;
            } else if ((this.title != null ? this.title.equals(mCalendarEvent.title) : this.title == mCalendarEvent.title)
                    && this.status == mCalendarEvent.status && this.eventId == mCalendarEvent.eventId
                    && this.dtStart == mCalendarEvent.dtStart && this.dtEnd == mCalendarEvent.dtEnd
                    && this.endMinute == mCalendarEvent.endMinute && this.startMinute == mCalendarEvent.startMinute
                    && this.timeZoneOffset == mCalendarEvent.timeZoneOffset && this.allDay == mCalendarEvent.allDay
                    && this.hasAlarm == mCalendarEvent.hasAlarm && this.rule == mCalendarEvent.rule
                    && this.ruleParameter1 == mCalendarEvent.ruleParameter1
                    && this.ruleParameter2 == mCalendarEvent.ruleParameter2
                    && this.ruleParameter3 == mCalendarEvent.ruleParameter3
                    && this.ruleParameter4 == mCalendarEvent.ruleParameter4
                    && this.reminderCount == mCalendarEvent.reminderCount
                    && this.modifyTime == mCalendarEvent.modifyTime
                    && this.reminder5Minutes == mCalendarEvent.reminder5Minutes
                    && this.reminder4Minutes == mCalendarEvent.reminder4Minutes
                    && this.reminder3Minutes == mCalendarEvent.reminder3Minutes
                    && this.reminder2Minutes == mCalendarEvent.reminder2Minutes
                    && this.reminder1Minutes == mCalendarEvent.reminder1Minutes) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Builds the 134-byte little-endian record: 0-1 eventId, 2-101 title, 102-107 start and
         * end year since 2000, month and day, 108-111 start and end minute, 112 timezone hours,
         * 113 flags, 114-117 low 32 bits of modifyTime, 118-122 the five rule bytes, 123 reminder
         * count, and 124-133 five 16-bit reminders. Example: eventId 300 gives bytes 0x2C, 0x01.
         */
        public byte[] toBytes() {
            int titleBytesSize = 100;
            byte[] titleBytes;
            Log.d("CalendarTask", "Calendar get buf from system");
            byte[] mbuf = new byte[134];
            mbuf[0] = lowByte(this.eventId);
            mbuf[1] = highByte(this.eventId);
            if (null != this.title) {
                // Uses the platform default charset; unused title bytes stay 0 because the array
                // is freshly allocated.
                titleBytes = this.title.getBytes();
            } else {
                titleBytes = new byte[0];
            }
            // A title of 100 bytes or more is cut at exactly 100 bytes, which can split a
            // multi-byte character.
            if (titleBytes.length < 100) {
                titleBytesSize = titleBytes.length;
            }
            System.arraycopy(titleBytes, 0, mbuf, 2, titleBytesSize);
            mbuf[102] = (byte) DateTimeUtil.yearSince2000(this.dtStart);   //DTstart year since 2000-1-1       value 0~255   0 means 2000 year
            mbuf[103] = (byte) DateTimeUtil.monthValue(this.dtStart);
            mbuf[104] = (byte) DateTimeUtil.dayOfMonth(this.dtStart);
            mbuf[105] = (byte) DateTimeUtil.yearSince2000(this.dtEnd);
            mbuf[106] = (byte) DateTimeUtil.monthValue(this.dtEnd);
            mbuf[107] = (byte) DateTimeUtil.dayOfMonth(this.dtEnd);
            mbuf[108] = lowByte(this.startMinute);
            mbuf[109] = highByte(this.startMinute);
            mbuf[110] = lowByte(this.endMinute);
            mbuf[111] = highByte(this.endMinute);
            mbuf[112] = (byte) this.timeZoneOffset;
            // Bit 0 is allDay and bit 1 is hasAlarm; for example allDay 1 and hasAlarm 1 give 3,
            // and allDay 0 with hasAlarm 1 gives 2.
            byte b = (byte) (this.allDay == 1 ? 1 : 0);
            if (this.hasAlarm == 1) {
                b = (byte) (b | 2);
            }
            mbuf[113] = b;
            // Example: modifyTime 0x12345678 gives bytes 0x78, 0x56, 0x34, 0x12; anything above 32
            // bits is dropped.
            mbuf[114] = shiftByte(this.modifyTime, 0);
            mbuf[115] = shiftByte(this.modifyTime, 8);
            mbuf[116] = shiftByte(this.modifyTime, 16);
            mbuf[117] = shiftByte(this.modifyTime, 24);
            mbuf[118] = this.rule;
            mbuf[119] = this.ruleParameter1;
            mbuf[120] = this.ruleParameter2;
            mbuf[121] = this.ruleParameter3;
            mbuf[122] = this.ruleParameter4;
            // reminderCount is the full reminder row count from loadReminders, so it can be above
            // 5 while only five slots follow.
            mbuf[123] = (byte) this.reminderCount;
            mbuf[124] = lowByte(this.reminder1Minutes);
            mbuf[125] = highByte(this.reminder1Minutes);
            mbuf[126] = lowByte(this.reminder2Minutes);
            mbuf[127] = highByte(this.reminder2Minutes);
            mbuf[128] = lowByte(this.reminder3Minutes);
            mbuf[129] = highByte(this.reminder3Minutes);
            mbuf[130] = lowByte(this.reminder4Minutes);
            mbuf[131] = highByte(this.reminder4Minutes);
            mbuf[132] = lowByte(this.reminder5Minutes);
            mbuf[133] = highByte(this.reminder5Minutes);
            return mbuf;
        }

        /**
         * Debug text for logs and dumpCalendar: the text fields, the raw numbers, and the start
         * and end dates both formatted and as the exact year, month and day bytes toBytes would
         * send.
         */
        @Override
        public String toString() {
            String str = this.title + "," + this.location + "," + this.description + "\n";
            str += String.format("eventId:%d,eventTimeZone:%d,allDay:%d,hasAlarm:%d,rule:%d,ruleParameter1:%d,ruleParameter2:%d,ruleParameter3:%d,ruleParameter4:%d,dtStart:%d,dtEnd:%d, startMinute:%d, endMinute:%d,modifyTime:%d \n",
                    Integer.valueOf(this.eventId), Integer.valueOf(this.timeZoneOffset), Integer.valueOf(this.allDay),
                    Integer.valueOf(this.hasAlarm), Byte.valueOf(this.rule), Byte.valueOf(this.ruleParameter1),
                    Byte.valueOf(this.ruleParameter2), Byte.valueOf(this.ruleParameter3),
                    Byte.valueOf(this.ruleParameter4), Long.valueOf(this.dtStart), Long.valueOf(this.dtEnd),
                    Integer.valueOf(this.startMinute), Integer.valueOf(this.endMinute), Long.valueOf(this.modifyTime));
            str += "dtStart:" + DateTimeUtil.formatLogTimestamp(this.dtStart)
                    + " " + (byte) DateTimeUtil.yearSince2000(this.dtStart)
                    + " " + (byte) DateTimeUtil.monthValue(this.dtStart)
                    + " " + (byte) DateTimeUtil.dayOfMonth(this.dtStart);
            str += " dtEnd:" + DateTimeUtil.formatLogTimestamp(this.dtEnd)
                    + " " + (byte) DateTimeUtil.yearSince2000(this.dtEnd)
                    + " " + (byte) DateTimeUtil.monthValue(this.dtEnd)
                    + " " + (byte) DateTimeUtil.dayOfMonth(this.dtEnd) + "\n\n\n";
            return str;
        }

        /**
         * Reads the digits between the '=' after INTERVAL and the next ';' or the end of the rule.
         * Example: "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" gives 2. The result is 1 when INTERVAL is
         * absent or when the digits do not parse. Values above 127 become negative in the byte.
         */
        public static byte parseInterval(String rule) {
            int INTERVALEnd,
                    INTERVALStart,
                    INTERVAL = 1;
            try {
                if (rule != null) {
                    if (rule.contains("INTERVAL")) {
                        // Takes the first '=' after the first "INTERVAL", so the value starts
                        // right after that sign.
                        INTERVALStart = rule.indexOf("=", rule.indexOf("INTERVAL")) + 1;
                        INTERVALEnd = rule.indexOf(";", INTERVALStart);
                        if (INTERVALEnd < 0) {
                            INTERVALEnd = rule.length();
                        }
                        // Rejects an empty value such as "INTERVAL=;", where the end index equals
                        // the start, and leaves the default 1.
                        if (INTERVALEnd <= INTERVALStart || INTERVALEnd > rule.length()) {
                            Logger.warn("CalendarTask",
                                    "getINTERVAL error" + (" s=" + INTERVALStart + " e=" + INTERVALEnd + " rule.length=" +
                                            rule.length()));
                        } else {
                            INTERVAL = Integer.valueOf(rule.substring(INTERVALStart, INTERVALEnd));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("CalendarTask", "getINTERVAL rule=" + rule, e);
            }
            return (byte) INTERVAL;
        }

        /**
         * Returns the text from "BYDAY" up to but not including the next ';'. For example,
         * "FREQ=MONTHLY;BYDAY=2TU;COUNT=5" gives "BYDAY=2TU". The rule must contain "BYDAY",
         * otherwise substring gets -1 and throws, so both callers check first.
         */
        private static String byDayPart(String rule) {
            String part = rule.substring(rule.indexOf("BYDAY"));
            int end = part.indexOf(';');
            return end < 0 ? part : part.substring(0, end);
        }

        /**
         * Encodes an RRULE into 5 bytes:
         * byte[0] repeat type (0 once, 1 daily, 2 weekly, 3 monthly by weekday, 4 monthly by date, 5 yearly),
         * byte[1] repeat interval.
         * Weekly: byte[2] weekday mask, bit1 Monday ... bit6 Saturday, bit7 Sunday.
         * Monthly by weekday: byte[2] week number, byte[3] weekday 1 Monday ... 7 Sunday.
         * Monthly by date: byte[2] day of month of dtStart.
         */
        public static byte[] parseRecurrence(String rule, long dtStart) {
            // Unset bytes stay 0, so a type with fewer parameters sends zeros in the remaining
            // positions.
            byte[] hb = new byte[5];  // hb[0] Repeat types    hb[1] repeat interval
            String temp = null;
            // A null rule, the literal text "null", or an empty rule all mean a one-time event
            // with all five bytes 0.
            if (rule != null && !rule.equals("null") && !rule.equals("")) {
                // The frequency is found by plain substring tests on the whole rule, checked in
                // the order WEEKLY, MONTHLY, YEARLY, DAILY. A rule containing none of them stays
                // all zero, which is the same as once.
                if (rule.contains("WEEKLY")) {
                    hb[0] = 2;
                    hb[1] = parseInterval(rule);
                    if (rule.contains("BYDAY")) {
                        temp = byDayPart(rule);
                        // Example: "FREQ=WEEKLY;BYDAY=MO,WE,FR" sets 2, 8 and 0x20, giving a mask
                        // of 0x2A; bit 0 is never set.
                        if (temp.contains("MO")) {
                            hb[2] = (byte) (hb[2] | 2);
                        }
                        if (temp.contains("TU")) {
                            hb[2] = (byte) (hb[2] | 4);
                        }
                        if (temp.contains("WE")) {
                            hb[2] = (byte) (hb[2] | 8);
                        }
                        if (temp.contains("TH")) {
                            hb[2] = (byte) (hb[2] | 0x10);
                        }
                        if (temp.contains("FR")) {
                            hb[2] = (byte) (hb[2] | 0x20);
                        }
                        if (temp.contains("SA")) {
                            hb[2] = (byte) (hb[2] | 0x40);
                        }
                        if (temp.contains("SU")) {
                            // Sunday is the sign bit, so a mask that includes Sunday is a negative
                            // Java byte but is sent as the same 8 bits.
                            hb[2] = (byte) (hb[2] | 0x80);
                        }
                    }
                } else if (rule.contains("MONTHLY")) {
                    if (rule.contains("BYDAY")) {
                        hb[0] = 3;
                        hb[1] = parseInterval(rule);
                        if (rule.contains("BYDAY")) {
                            temp = byDayPart(rule);
                            // Only the first weekday found in MO..SU order is kept, and the week
                            // number is the first digit 1 to 5 found in the BYDAY part, or, for
                            // a week counted from the month end ("-1FR"), the week of dtStart.
                            // Example: "BYDAY=2TU" gives week 2, weekday 2.
                            if (temp.contains("MO")) {
                                hb[3] = (byte) 1;
                            } else if (temp.contains("TU")) {
                                hb[3] = (byte) 2;
                            } else if (temp.contains("WE")) {
                                hb[3] = (byte) 3;
                            } else if (temp.contains("TH")) {
                                hb[3] = (byte) 4;
                            } else if (temp.contains("FR")) {
                                hb[3] = (byte) 5;
                            } else if (temp.contains("SA")) {
                                hb[3] = (byte) (hb[3] | 6);
                            } else if (temp.contains("SU")) {
                                hb[3] = (byte) 7;
                            }
                            if (temp.contains("-")) {
                                // Week of the month containing dtStart, counted in 7-day blocks
                                // from the 1st. For example, dtStart on the 22nd gives (22 - 1) /
                                // 7 + 1 = 4.
                                hb[2] = (byte) ((DateTimeUtil.dayOfMonth(dtStart) - 1) / 7 + 1);
                            } else if (temp.contains("1")) {
                                hb[2] = (byte) 1;
                            } else if (temp.contains("2")) {
                                hb[2] = (byte) 2;
                            } else if (temp.contains("3")) {
                                hb[2] = (byte) 3;
                            } else if (temp.contains("4")) {
                                hb[2] = (byte) 4;
                            } else if (temp.contains("5")) {
                                hb[2] = (byte) 5;
                            }
                        }
                    } else {
                        // Monthly without BYDAY repeats on dtStart's date; a start on the 15th
                        // gives hb[2] = 15 with hb[3] and hb[4] left 0.
                        hb[0] = 4;
                        hb[1] = parseInterval(rule);
                        hb[2] = (byte) DateTimeUtil.dayOfMonth(dtStart);
                    }
                } else if (rule.contains("YEARLY")) {
                    // Yearly and daily send only the type and interval; the band gets the date
                    // from the dtStart bytes of the record.
                    hb[0] = 5;
                    hb[1] = parseInterval(rule);
                } else if (rule.contains("DAILY")) {
                    hb[0] = 1;
                    hb[1] = parseInterval(rule);
                }
            } else {
                hb[0] = 0;
            }
            // Logs the rule with the repeat type formatted as hex; only hb[0] is shown.
            Log.d("CalendarTask", String.format("rule:" + rule + "=%04X", new Object[]{Byte.valueOf(hb[0])}));
            return hb;
        }
    }

    /**
     * Forwards calendar provider change notifications to notifyChanged. new Handler() binds to the
     * Looper of the thread that constructs CalendarService, because the field that creates this
     * observer is initialized there, so that thread must have a Looper.
     */
    private class CalendarProviderObserver extends ContentObserver {
        public CalendarProviderObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.v("CalendarTask", "Service ContentObserver received notification");
            try {
                // Exceptions are logged here so that they do not escape into the Handler's message
                // dispatch.
                notifyChanged();
            } catch (Exception e) {
                Logger.error("CalendarTask", "ProviderContentObserver onChange", e);
            }
        }
    }

    /**
     * Registered for DELETE_CALENDER_EVENT replies in onCreate; it ignores the data and returns
     * false.
     */
    class DeleteCalendarCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long arg0, int arg1, byte[] arg2) {
            return false;
        }

    }

    /**
     * Handles the band's event list. data[0] is a count, followed by count records of 6 bytes
     * each: a 2-byte little-endian id and a 4-byte little-endian modify time. Example: {1, 0x2C,
     * 0x01, 0x10, 0, 0, 0} means id 300 with modify time 16. With null data every local event is
     * sent instead.
     */
    class GetCalendarListCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long messageIndex, int messageLength, byte[] data) {
            if (data == null) {
                sendAllEvents();
            } else {
                // The count is a signed byte, so a value above 127 reads as negative and fails the
                // check below.
                byte count = data[0];
                // Makes sure every announced record is present before indexing; otherwise the
                // reply is only logged.
                if (count >= 0 && data.length >= (count * 6) + 1) {
                    int[] resultEventId = new int[count];
                    int[] resultrModifyTime = new int[count];
                    boolean[] resultExists = new boolean[count];
                    int j, k, m;
                    int dataIndex = 0;

                    for (k = 0; k < count; k++) {
                        // Record k starts at dataIndex + 1 because byte 0 is the count; the masks
                        // remove sign extension from each byte.
                        resultEventId[k] = ((data[dataIndex + 2] << 8) & 0xFF00) | (data[dataIndex + 1] & 0x00FF);
                        // Assembled as an int, so a stored time with bit 31 set becomes negative.
                        // It is compared against the long modifyTime after widening.
                        resultrModifyTime[k] = ((data[dataIndex + 6] << 24) & 0xFF000000) | ((data[dataIndex + 5] << 16) & 0x00FF0000) | ((data[dataIndex + 4] << 8) & 0x0000FF00) | ((data[dataIndex + 3]) & 0x000000FF);
                        dataIndex += 6;
                        resultExists[k] = false;
                    }
                    synchronized (eventsLock) {
                        Log.d("CalendarTask", "\n--------------->>>mEventList.size = " + (events != null ? events.size() : "null"));
                        byte[] b;
                        boolean foundEvent;
                        int sendNumber = 0;
                        // Walks local events in list order and sends SET_CALENDER for any that the
                        // band lacks or whose modify time differs.
                        for (CalendarEvent calEvent : events) {
                            Log.d("CalendarTask", "event id = " + calEvent.eventId);
                            //find it?
                            foundEvent = false;
                            for (k = 0; k < count; k++) {
                                //event id equals?
                                if (calEvent.eventId == resultEventId[k]) {
                                    // A local modifyTime of 0 means the time is unknown, so the
                                    // event is always resent even when the ids match.
                                    if (calEvent.modifyTime == 0L || calEvent.modifyTime != resultrModifyTime[k]) {
                                        //if modify time not match, set the event to peer
                                        b = calEvent.toBytes();
                                        Log.d("CalendarTask", "modifyTime different,To Set ID=" + calEvent.eventId);
                                        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_CALENDER, b);
                                    }
                                    //if event id also same, mark this event exist
                                    resultExists[k] = true;
                                    foundEvent = true;
                                    break;
                                }
                            }
                            if (!foundEvent) {
                                //send the event to peer
                                b = calEvent.toBytes();
                                Log.d("CalendarTask", "not found in getList, To Set ID=" + calEvent.eventId);
                                CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_CALENDER, b);
                            }
                            //send at most maxItems events (20 by default)
                            sendNumber++;
                            // The cap counts every local event examined, sent or not; maxItems 0
                            // means the default of 20.
                            if (sendNumber >= (maxItems == 0 ? 20 : maxItems)) {
                                break;
                            }
                        }
                        // Every band id that no examined local event matched is collected for a
                        // single delete command.
                        int countNotExist = 0;
                        int[] arrayNotExistEventId = new int[count];
                        //loop through all events in peer
                        for (m = 0; m < count; m++) {
                            if (!resultExists[m]) {
                                //add to delete list if it not exists in calendar list
                                arrayNotExistEventId[countNotExist++] = resultEventId[m];
                            }
                        }
                        if (countNotExist > 0) {
                            //prepare to send delete command
                            b = new byte[countNotExist * 2 + 1];
                            b[0] = (byte) countNotExist;
                            int index = 0;
                            //put all event ids to send
                            for (j = 0; j < countNotExist; j++) {
                                b[index + 1] = (byte) (arrayNotExistEventId[j] & 0xff);
                                b[index + 2] = (byte) ((arrayNotExistEventId[j] >>> 8) & 0xff);
                                index += 2;
                            }
                            Log.d("CalendarTask", "DELETE_CALENDER  Count=" + countNotExist);
                            Logger.debugBytes("CalendarTask", b, b.length);
                            CommandManager.getInstance().sendCommand(CommandProtocol.Command.DELETE_CALENDER_EVENT, b);
                        }
                    }
                } else {
                    Log.d("CalendarTask", "GetListCallback length not match");
                }
            }
            return false;
        }

    }

    class SetCalendarCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long arg0, int arg1, byte[] arg2) {
            return false;
        }

    }

    /**
     * The three listeners are kept as fields so that onCreate can register these exact instances
     * with their commands.
     */
    private final GetCalendarListCallback getListCallback = new GetCalendarListCallback();
    private final DeleteCalendarCallback deleteCallback = new DeleteCalendarCallback();
    private final SetCalendarCallback setCallback = new SetCalendarCallback();
    private final ContentObserver calendarObserver = new CalendarProviderObserver();
    /**
     * The current list built by refreshEventList. It is null when calendar reminders are off, is
     * replaced on every refresh, and is read and written only under eventsLock.
     */
    private List<CalendarEvent> events;
    /**
     * 0 means the default limit of 20 in both refreshEventList and the GET_CALENDER_LIST reply.
     */
    private int maxItems = 0;
    /**
     * Guards events, eventsFromFile and syncState across the BLE callbacks, the sync in
     * sendModifiedEvents and saveToFile.
     */
    private Object eventsLock = new Object();

    /**
     * Registers the command listeners, and the provider observer only when READ_CALENDAR is
     * granted. It also registers the receiver for time-set and settings-sync broadcasts, which
     * onDestroy unregisters.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        bleManager = BleCmdManager.getInstance();
        CommandProtocol.Command.GET_CALENDER_LIST.registerCallback(getListCallback);
        CommandProtocol.Command.DELETE_CALENDER_EVENT.registerCallback(deleteCallback);
        CommandProtocol.Command.SET_CALENDER.registerCallback(setCallback);
        // Completes a sync. The band echoes the count sent in SYNC_END_CALENDER; when it equals
        // the local size, the list is saved as the next comparison snapshot. Otherwise the file is
        // deleted, so the next sync finds no snapshot and sends a delete-all before adding
        // everything.
        CommandProtocol.Command.SYNC_END_CALENDER.registerCallback(new CommandProtocol.DataListener() {
            @Override
            public boolean onData(long arg0, int arg1, byte[] arg2) {
                synchronized (eventsLock) {
                    // Both counts are compared as ints after the byte is sign-extended; a null
                    // payload counts as a mismatch.
                    if (arg2 != null && arg2[0] == ((events != null) ? events.size() : 0)) {
                        saveToFile();
                    } else {
                        Logger.info(
                                "CalendarTask",
                                "SYNC_END_CALENDER not match " + (arg2 != null ? arg2[0] : (byte) 0)
                                        + " " + ((events != null) ? events.size() : 0));
                        deleteFile();
                    }
                }
                return true;
            }
        });
        if (PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.READ_CALENDAR"})) {
            // Observes descendants of the Events URI (notifyForDescendants true), so changes to
            // single events also notify.
            context.getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver);
        }
        // The plain string here is the value of Intent.ACTION_TIME_CHANGED, which the receiver
        // tests for.
        IntentFilter ifilter = new IntentFilter("android.intent.action.TIME_SET");
        ifilter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        context.registerReceiver(timeChangeReceiver, ifilter);
    }

    /**
     * Unregisters before registering so that binding more than once does not leave the observer
     * registered twice. Deleting the file makes the first sync after binding start from an empty
     * snapshot.
     */
    @Override
    public void onBindSuccess() {
        super.onBindSuccess();
        if (PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.READ_CALENDAR"})
                && context != null) {
            context.getContentResolver().unregisterContentObserver(calendarObserver);
            context.getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver);
        }
        deleteFile();
    }

    @Override
    public void onConnect() {
        super.onConnect();
    }

    /**
     * Time of the last notifyChanged triggered by the receiver or the timer; any trigger within
     * 1000 ms of it is deferred to the timer.
     */
    private long lastChangeMillis;
    private Timer timer;
    private TimerTask timerTask;
    private Object timerLock = new Object();

    /**
     * Replaces any running timer with one that ticks every second after a one-second delay. It
     * calls notifyChanged once, when the service is connected and more than a second has passed
     * since lastChangeMillis, and then cancels itself. While disconnected it keeps ticking.
     */
    private void startTimer() {
        stopTimer();
        synchronized (timerLock) {
            timer = new Timer("CalendarTask timer");
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // abs() lets a backwards clock change, such as the time set that triggered
                    // this, still count as elapsed time.
                    if (isConnected() && (Math.abs(lastChangeMillis - System.currentTimeMillis()) > 1000L)) {
                        notifyChanged();
                        // Cancelling from inside its own task is allowed by java.util.Timer; the
                        // current run finishes, and no further runs are scheduled.
                        stopTimer();
                        lastChangeMillis = System.currentTimeMillis();
                        Logger.debug("CalendarTask", "startTimer CalendarTask changed: " + System.currentTimeMillis());
                    }
                }
            };
            timer.schedule(timerTask, 1000L, 1000L);
        }
    }

    private void stopTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                timerTask = null;
            }
        }
    }

    /**
     * Reacts to a system time change, or to a settings-profile sync whose event id is the calendar
     * reminder setting. Example: two broadcasts 300 ms apart cause an immediate notifyChanged for
     * the first, while the second starts the timer, which notifies on its first tick more than a
     * second after the first.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Defaults to 0 when the extra is absent, as it is for the time-set broadcast.
            int event = intent.getIntExtra("extra.sync.event.id", 0);
            if ((BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action) && event == CommandProtocol.Command.SYNC_SETTINGS_CALENDAR_REMINDER.code)
                    || (Intent.ACTION_TIME_CHANGED.equals(action))) {
                if (Math.abs(lastChangeMillis - System.currentTimeMillis()) > 1000L) {
                    stopTimer();
                    notifyChanged();
                    lastChangeMillis = System.currentTimeMillis();
                } else {
                    startTimer();
                }
            }
        }
    };

    /**
     * Calls update, then sendModifiedEvents, which itself rebuilds the event list and reloads the
     * snapshot.
     */
    @Override
    public void run() {
        update();
        sendModifiedEvents();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before stopTimer so that a late broadcast cannot start a
        // new timer afterwards.
        context.unregisterReceiver(timeChangeReceiver);
        stopTimer();
        context.getContentResolver().unregisterContentObserver(calendarObserver);
        super.onDestroy();
    }

    /**
     * Sends every current event with SET_CALENDER, with no cap and no deletes; it is used when the
     * GET_CALENDER_LIST reply carries no data.
     */
    private void sendAllEvents() {
        byte[] b;
        synchronized (eventsLock) {
            if (events != null) {
                for (CalendarEvent calEvent : events) {
                    b = calEvent.toBytes();
                    CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_CALENDER, b);
                    Logger.infoBytes("CalendarTask SET_CALENDER", b);
                }
            }
        }
    }

    /**
     * Callers must hold eventsLock, as sendModifiedEvents does. Queries instances from now until
     * 730 calendar days later, capped at maxItems or 20, then drops events without an active
     * alert. Example: with 20 instances returned and 3 lacking an undismissed alert, 17 remain.
     */
    void refreshEventList() {
        if (WearableSettings.getInstance(context).isCalendarReminder()) {
            long begin = System.currentTimeMillis(),
                    end = 730 /* days */;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(begin);
            // Calendar.add moves by calendar days in the default time zone, so the window end
            // keeps the same wall-clock time across DST changes.
            cal.add(Calendar.DATE, (int) end);
            end = cal.getTimeInMillis();
            List<CalendarEvent> eventList = queryInstances(begin, end, maxItems == 0 ? 20 : maxItems);
            List<CalendarEvent> delObjList = new ArrayList<CalendarEvent>();
            for (CalendarEvent evt : eventList) {
                evt.status = 0;
                if (!hasActiveAlert(evt.eventId)) {
                    delObjList.add(evt);
                }
                // Details and reminders are loaded for every instance, including those already
                // queued for removal.
                loadEventDetails(evt);
                loadReminders(evt);
                Log.d("CalendarTask", evt.toString());
            }
            if (delObjList.size() > 0) {
                for (CalendarEvent calEvent : delObjList) {
                    // CalendarEvent does not override equals, so remove matches by reference,
                    // which is exactly the objects queued above.
                    eventList.remove(calEvent);
                }
            }
            if (events != null) {
                // The old list is cleared before it is replaced, so any reference still held to it
                // sees it empty.
                events.clear();
            }
            events = eventList;
        } else {
            Log.d("CalendarTask", "-------------------------> getCalendarEnabled is off");
            if (events != null) {
                events.clear();
                events = null;
            }
        }
    }

    /**
     * Fills the five reminder slots with the first five Reminders rows for the event, in cursor
     * order, and sets reminderCount to the total row count, which can exceed 5. With no rows,
     * every slot stays -1 and the count is 0. cols is used only to build log lines.
     */
    public void loadReminders(CalendarEvent evt) {
        Log.d("CalendarTask", "Reminders------------->");
        final String[] cols = new String[]{"event_id", "minutes"};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CalendarContract.Reminders.CONTENT_URI
                , null,
                "event_id = ?",
                new String[]{String.format("%d", new Object[]{Integer.valueOf(evt.eventId)})}
                , null);
        int cursorCount = 0;
        while (cursor.moveToNext()) {
            Log.d("CalendarTask", "------------->");
            switch (cursorCount) {
                case 0:
                    evt.reminder1Minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    break;
                case 1:
                    evt.reminder2Minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    break;
                case 2:
                    evt.reminder3Minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    break;
                case 3:
                    evt.reminder4Minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    break;
                case 4:
                    evt.reminder5Minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
                    break;
                default:
                    break;
            }
            cursorCount++;

            for (String str : cols) {
                Log.d("CalendarTask", str + ":" + cursor.getString(cursor.getColumnIndex(str)));
            }

        }
        evt.reminderCount = cursorCount;
        cursor.close();

    }

    /**
     * Fills timezone, flags, rule, text fields and modifyTime from the Events row with the event's
     * _id. dtStart must already be set because parseRecurrence uses it for monthly rules. With
     * several rows the last one wins, and with none the fields keep their defaults.
     */
    public void loadEventDetails(CalendarEvent evt) {
        Log.d("CalendarTask", "Events------------->");
        final String[] cols = new String[]{"_id", "eventTimezone", "allDay", "hasAlarm", "rrule", "title", "eventLocation", "description", "dtstart", "dtend", modifyTimeColumn};
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI
                , null,
                "_id = ?",
                new String[]{String.format("%d", new Object[]{Integer.valueOf(evt.eventId)})}
                , null);
        while (cursor.moveToNext()) {
            Log.d("CalendarTask", "------------->");
            int i;
            String eventTimeZone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
            // TimeZone.getTimeZone returns GMT for an unknown or null ID, which gives an offset of
            // 0.
            TimeZone timeZone = TimeZone.getTimeZone(eventTimeZone);
            Log.d("CalendarTask", "TimeZone   " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + timeZone.getID());
            // The offset is taken at the current instant, not at the event time, so a DST
            // difference between now and the event is not reflected.
            evt.timeZoneOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
            evt.allDay = cursor.getInt(cursor.getColumnIndex("allDay"));
            evt.hasAlarm = cursor.getInt(cursor.getColumnIndex("hasAlarm"));
            byte mRule[] = CalendarEvent.parseRecurrence(cursor.getString(cursor.getColumnIndex("rrule")), evt.dtStart);
            evt.rule = mRule[0];
            evt.ruleParameter1 = mRule[1];
            evt.ruleParameter2 = mRule[2];
            evt.ruleParameter3 = mRule[3];
            evt.ruleParameter4 = mRule[4];

            evt.title = cursor.getString(cursor.getColumnIndex("title"));
            evt.location = cursor.getString(cursor.getColumnIndex("eventLocation"));
            evt.description = cursor.getString(cursor.getColumnIndex("description"));
            
            // The index must be above 0, not just non-negative, for modifyTime to be read.
            if (cursor.getColumnIndex(modifyTimeColumn) > 0) {
                evt.modifyTime = cursor.getLong(cursor.getColumnIndex(modifyTimeColumn));
            }

            for (String str : cols) {
                i = cursor.getColumnIndex(str);
                if (i >= 0) {
                    Log.d("CalendarTask", str + ":" + cursor.getString(i));
                }
            }
        }
        cursor.close();
    }

    /**
     * Reads the CalendarAlerts rows for one event and inspects only the row that moveToLast
     * reaches in the provider's default order. The event is active unless that row's state is
     * STATE_DISMISSED, and an event with no alert rows is not active.
     */
    private boolean hasActiveAlert(int id) {
        String eventId = "event_id";
        String state = "state";

        boolean isActive = false;
        int alertEventId = 0;
        int alertState = 0;
        int allCount = 0;
        String[] projection = new String[]{eventId, state};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(CalendarContract.CalendarAlerts.CONTENT_URI,
                null,
                "event_id = ?",
                new String[]{String.format("%d", id)}
                , null);
        try {
            if (cursor != null) {
                allCount = cursor.getCount();
            }
            if (cursor.moveToLast()) {
                alertEventId = cursor.getInt(cursor.getColumnIndex(eventId));
                alertState = cursor.getInt(cursor.getColumnIndex(state));
                isActive = alertState != CalendarContract.CalendarAlerts.STATE_DISMISSED;
            }
        } finally {
            cursor.close();
        }
        Logger.info(
                "CalendarTask",
                "getCalendarAlertsState" + (" id=" + alertEventId + " " + alertState + " " + isActive + " "
                        + allCount));
        return isActive;
    }

    //need give permission when use this function
    public List<CalendarEvent> queryInstances(long dtstart, long dtend, int maxItem) {
        // Queries the Instances table for the window, which the URI carries as two appended path
        // segments. Rows are ordered by startDay and then startMinute. Only the first instance of
        // each event id is kept, so a daily event contributes just its earliest instance in the
        // window.
        Log.d("CalendarTask", "Instances------------->");
        Log.d("CalendarTask", "startMillis: " + dtstart + ",endMillis: " + dtend + ",maxItem: " + maxItem);
        List<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
        ContentResolver cr = context.getContentResolver();
        Uri instancesUri = CalendarContract.Instances.CONTENT_URI;
        Uri.Builder builder = instancesUri.buildUpon();
        ContentUris.appendId(builder, dtstart);
        ContentUris.appendId(builder, dtend);
        Cursor cursor = cr.query(builder.build(), null, null, null, "startDay" + " ASC ," + "startMinute" + " ASC ");
        final String[] instanceCols = new String[]{"event_id", "startMinute", "endMinute", "startDay", "endDay", "begin", "end"};
        while (cursor.moveToNext()) {
            Log.d("CalendarTask", "------------->");
            CalendarEvent evt = new CalendarEvent();
            evt.startMinute = cursor.getInt(cursor.getColumnIndex("startMinute"));
            evt.endMinute = cursor.getInt(cursor.getColumnIndex("endMinute"));
            evt.eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
            evt.dtStart = cursor.getLong(cursor.getColumnIndex("begin"));
            evt.dtEnd = cursor.getLong(cursor.getColumnIndex("end"));
            for (String str : instanceCols) {
                Log.d("CalendarTask", str + ":" + cursor.getString(cursor.getColumnIndex(str)));
            }
            // yearSince2000 is negative before 2000, which the year byte in toBytes cannot encode.
            if (DateTimeUtil.yearSince2000(evt.dtStart) < 0) {
                Logger.info("CalendarTask", "event.dtStart <2000 not send ");
                continue;
            }
            boolean exists = false;
            for (CalendarEvent oldEvt : eventList) {
                // Linear scan of the kept list; a repeated eventId is only skipped, and it still
                // reaches the size check below.
                exists = oldEvt.eventId == evt.eventId ? true : exists;
            }
            if (!exists)
                eventList.add(evt);
            // maxItem should be positive; with 0 the loop stops at the first row that passes the
            // year check.
            if (eventList.size() >= maxItem) {
                break;
            }
        }
        cursor.close();
        return eventList;
    }

    /**
     * 0 while a sync is being built, 1 once SYNC_END_CALENDER has been sent, and -1 after
     * saveToFile. saveToFile writes only in state 1, so one save follows each sync and a repeated
     * SYNC_END_CALENDER reply does not rewrite the file.
     */
    private int syncState = 0;

    /**
     * Runs one full sync under eventsLock so that the band's replies cannot interleave with it.
     * With no current events, it deletes the snapshot's ids, or sends the one-byte delete-all when
     * the snapshot is empty. Otherwise it matches events by id, deletes snapshot ids that have no
     * match, and sends ADD for new events and UPDATE for changed ones. Every path ends with
     * SYNC_END_CALENDER.
     */
    private void sendModifiedEvents() {
        byte[] b = null;
        synchronized (eventsLock) {
            syncState = 0;
            refreshEventList();
            loadEventsFromFile();
            if (events == null || events.size() == 0) {
                // loadEventsFromFile always leaves eventsFromFile non-null, including after a read
                // error.
                if (eventsFromFile.size() > 0) {
                    List<Integer> delList = new ArrayList<Integer>();
                    for (CalendarEvent mCalendarEvent : eventsFromFile) {
                        delList.add(mCalendarEvent.eventId);
                        Logger.debug("CalendarTask", "delete " + mCalendarEvent.eventId);
                    }
                    if (delList.size() > 0) {
                        b = new byte[delList.size() * 2 + 1];
                        int index = 0;
                        // Count and ids use the same layout as the delete in the GET_CALENDER_LIST
                        // reply: a count byte, then a 2-byte little-endian id each.
                        b[0] = (byte) delList.size();
                        for (Integer inte : delList) {
                            b[index + 1] = (byte) (inte & 0xff);
                            b[index + 2] = (byte) ((inte >>> 8) & 0xff);
                            index += 2;
                        }
                        Log.d("CalendarTask", "DELETE_CALENDER  Count=" + delList.size());
                        Logger.debugBytes("CalendarTask", b, b.length);
                        CommandManager.getInstance().sendCommand(CommandProtocol.Command.DELETE_CALENDER_EVENT,
                                b);
                    }
                } else {
                    Logger.debug("CalendarTask", "sendModifyEvent:none event ");
                    // The one-byte payload 99 is the form this code logs as "DELETE_CALENDER All".
                    b = new byte[]{(byte) (99)};
                    Log.d("CalendarTask", "DELETE_CALENDER  All");
                    Logger.debugBytes("CalendarTask", b, b.length);
                    CommandManager.getInstance().sendCommand(CommandProtocol.Command.DELETE_CALENDER_EVENT,
                            b);
                }
            } else {
                if (events.size() > 0) {
                    Logger.debug("CalendarTask", "sendModifyEvent:mEventList size " + events.size());
                    if (eventsFromFile.size() > 0) {
                        Logger.debug("CalendarTask", "sendModifyEvent:mEventFromFileList size "
                                + eventsFromFile.size());
                        for (CalendarEvent mCalendarEvent : events) {
                            for (CalendarEvent eventFromFile : eventsFromFile) {
                                // Both must still be 0, so each pair is classified at most once: 1
                                // when identical, 3 when the id matches but a field differs.
                                if (eventFromFile.status == 0 && mCalendarEvent.status == 0) {
                                    if (eventFromFile.eventId == mCalendarEvent.eventId) {
                                        if (eventFromFile.isSameAs(mCalendarEvent)) {
                                            eventFromFile.status = 1;
                                            mCalendarEvent.status = 1;
                                            Logger.debug("CalendarTask", "it is equals "
                                                    + mCalendarEvent.eventId);
                                        } else {
                                            eventFromFile.status = 3;
                                            mCalendarEvent.status = 3;
                                            Logger.debug("CalendarTask", "should update "
                                                    + mCalendarEvent.eventId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no snapshot, everything on the band is cleared first, and every current
                    // event is then sent as ADD, since all statuses are still 0.
                    if (eventsFromFile == null || eventsFromFile.size() <= 0) {
                        b = new byte[1];
                        b[0] = (byte) (99);
                        Log.d("CalendarTask", "DELETE_CALENDER  All");
                        Logger.debugBytes("CalendarTask", b, b.length);
                        CommandManager.getInstance().sendCommand(CommandProtocol.Command.DELETE_CALENDER_EVENT,
                                b);
                    } else {
                        List<Integer> delList = new ArrayList<Integer>();
                        for (CalendarEvent mCalendarEvent : eventsFromFile) {
                            // Snapshot events still at 0 matched no current event id, so they are
                            // deleted from the band.
                            if (mCalendarEvent.status == 0) {
                                delList.add(mCalendarEvent.eventId);
                                Logger.debug("CalendarTask", "send DELETE " + mCalendarEvent.eventId);
                            }
                        }
                        if (delList.size() > 0) {
                            b = new byte[delList.size() * 2 + 1];
                            int index = 0;
                            b[0] = (byte) delList.size();
                            for (Integer inte : delList) {
                                b[index + 1] = (byte) (inte & 0xff);
                                b[index + 2] = (byte) ((inte >>> 8) & 0xff);
                                index += 2;
                            }
                            Log.d("CalendarTask", "DELETE_CALENDER  Count=" + delList.size());
                            Logger.debugBytes("CalendarTask", b, b.length);
                            CommandManager.getInstance().sendCommand(CommandProtocol.Command.DELETE_CALENDER_EVENT,
                                    b);
                        }
                    }
                    if (events != null && events.size() > 0) {
                        for (CalendarEvent mCalendarEvent : events) {
                            // Status 0 means new, 1 means unchanged, and 3 means changed.
                            switch (mCalendarEvent.status) {
                                case 0:
                                    Logger.debug("CalendarTask", "Send ADD " + mCalendarEvent.eventId);
                                    b = mCalendarEvent.toBytes();
                                    CommandManager.getInstance().sendCommand(
                                            CommandProtocol.Command.ADD_CALENDER, b);
                                    Logger.infoBytes("CalendarTask ADD_CALENDER", b);
                                    break;
                                case 1:
                                    Logger.debug("CalendarTask", "Not Send  CHECKED "
                                            + mCalendarEvent.eventId);
                                    break;
                                case 3:
                                    Logger.debug("CalendarTask", "Send UPDATE " + mCalendarEvent.eventId);
                                    b = mCalendarEvent.toBytes();
                                    CommandManager.getInstance().sendCommand(
                                            CommandProtocol.Command.UPDATE_CALENDER, b);
                                    Logger.infoBytes("CalendarTask UPDATE_CALENDER", b);
                                    break;
                                default:
                                    Logger.debug("CalendarTask", "Not Send UNKNOWN "
                                            + mCalendarEvent.eventId);
                            }
                        }
                    }
                }
            }
            syncState = 1;
            b = new byte[1];
            // The band echoes this count, and the SYNC_END_CALENDER listener compares it with
            // events.size() to decide whether to save.
            b[0] = (byte) (events == null ? 0 : events.size());
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_END_CALENDER, b);
        }
    }

    private void deleteFile() {
        // The boolean result of delete is ignored, so a missing file is not an error.
        File f = new File(calendarFile);
        f.delete();
        Logger.info("CalendarTask", "deleteFile");
    }

    /**
     * Runs only right after a sync (syncState 1). The old file is deleted first, so an empty or
     * null list leaves no file. Otherwise each event is written as a separate object in one
     * stream, and loadEventsFromFile reads them back until EOF or 20 objects. syncState becomes -1
     * even when writing fails.
     */
    private void saveToFile() {
        synchronized (eventsLock) {
            if (syncState == 1) {
                try {
                    deleteFile();
                    if (events != null && events.size() > 0) {
                        Logger.info("CalendarTask", "saveToFile");
                        FileOutputStream fos = new FileOutputStream(calendarFile);
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            for (CalendarEvent mCalendarEvent : events) {
                                oos.writeObject(mCalendarEvent);
                            }
                            oos.close();
                        } finally {
                            fos.close();
                        }
                    }
                } catch (IOException e) {
                    Logger.warnError("CalendarTask", "eventSerialToFile ", e);
                }
                syncState = -1;
            }
        }
    }

    /**
     * Returns the saved snapshot as text for debugging: each event's toString followed by a
     * newline. It returns null when the file is missing or holds no events, and also after a read
     * error. It locks on the class, not on eventsLock, and reads at most 20 objects through
     * Logger.SafeObjectInputStream.
     */
    public static synchronized String dumpCalendar() {
        List<CalendarEvent> calendar = null;
        try {
            File f = new File(calendarFile);
            calendar = new ArrayList<>();
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(calendarFile);
                ObjectInputStream ois = null;
                try {
                    ois = new Logger.SafeObjectInputStream(fis);
                    CalendarEvent tmp;
                    for (int i = 0; i < 20; i++) {
                        try {
                            tmp = (CalendarEvent) ois.readObject();
                            calendar.add(tmp);
                        } catch (EOFException e) {
                            break;
                        } catch (ClassNotFoundException e) {
                            break;
                        }
                    }
                } finally {
                    if (ois != null) {
                        ois.close();
                    }
                    fis.close();
                }
            }
        } catch (EOFException e) {
            // An empty file ends here, because the stream header itself hits EOF; the list is then
            // empty and the result is null.
            Logger.debug("CalendarTask", "loadFromFile EOF");
        } catch (Exception e) {
            Logger.warnError("CalendarTask", "loadFromFile " + e.toString(), e);
            calendar.clear();
            return null;
        }
        String calendarStr = null;
        if (calendar != null) {
            Logger.debug("CalendarTask", "loadFromFile calendar size = " + calendar.size());
            for (CalendarEvent mCalendarEvent : calendar) {
                String sEvent = mCalendarEvent.toString();
                calendarStr = (calendarStr != null ? calendarStr : "") + sEvent + "\n";
                Logger.debug("CalendarTask", "loadFromFile " + sEvent);
            }
        } else {
            Logger.debug("CalendarTask", "loadFromFile null");
        }
        return calendarStr;
    }

    /**
     * Refills eventsFromFile in place from calendarFile, reading at most 20 objects and stopping
     * at EOF or at an unknown class. On any other error the list is emptied and the status reset
     * is skipped. A missing file simply leaves the list empty.
     */
    private void loadEventsFromFile() {
        synchronized (eventsLock) {
            try {
                if (eventsFromFile != null) {
                    eventsFromFile.clear();
                } else {
                    eventsFromFile = new ArrayList<>();
                }
                CalendarEvent tmp;
                File f = new File(calendarFile);
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(calendarFile);
                    ObjectInputStream ois = null;
                    try {
                        ois = new ObjectInputStream(fis);
                        for (int i = 0; i < 20; i++) {
                            try {
                                tmp = (CalendarEvent) ois.readObject();
                                eventsFromFile.add(tmp);
                            } catch (EOFException e) {
                                break;
                            } catch (ClassNotFoundException e) {
                                break;
                            }
                        }
                    } finally {
                        if (ois != null) {
                            ois.close();
                        }
                        fis.close();
                    }
                }
            } catch (EOFException e) {
                Logger.debug("CalendarTask", "loadFromFile EOF");
            } catch (Exception e) {
                Logger.warnError("CalendarTask", "loadFromFile " + e.toString(), e);
                eventsFromFile.clear();
                return ;
            }
            Logger.debug("CalendarTask", "loadFromFile calendar size = " + eventsFromFile.size());
            for (CalendarEvent mCalendarEvent : eventsFromFile) {
                // Status was serialized with whatever value the last sync left (1 or 3); resetting
                // it to 0 makes the snapshot comparable again.
                mCalendarEvent.status = 0;
                String sEvent = mCalendarEvent.toString();
                Logger.debug("CalendarTask", "loadFromFile " + sEvent);
            }
        }
    }

    /**
     * Byte of value starting at bit offset. Example: value 0x12345678 with offset 16 gives 0x34.
     */
    public static byte shiftByte(long value, int offset) {
        return (byte) (value >> (long) offset & (long) 0xff);
    }

    /**
     * Low 8 bits; 300 gives 0x2C and -1 gives 0xFF.
     */
    public static byte lowByte(int value) {
        return (byte) (value & 0xff);
    }

    /**
     * Bits 8 to 15, using an unsigned shift; 300 gives 0x01 and -1 gives 0xFF, so -1 encodes as
     * 0xFF 0xFF.
     */
    public static byte highByte(int value) {
        return (byte) ((value >>> 8) & 0xff);
    }
}
