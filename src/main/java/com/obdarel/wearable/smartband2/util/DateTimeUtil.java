/*
 * Converts epoch milliseconds to display strings that follow the device's date-format setting,
 * hour style and language. It also finds local day, week, month and year boundaries, pulls single
 * calendar fields out of a timestamp, and builds an 8-byte clock packet. The instance side is a
 * singleton: getInstance re-reads the system date pattern into the index fields on each call, and
 * formatMonthDay and formatMonthYear order their fields by those indices. All other methods are
 * static. buildClockSetting writes the static hourOffsetEnabled flag that subHourOffsetMillis
 * reads, so baseEpochMillis changes once buildClockSetting has run for a watch type other than 2.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.WearableApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instance state is only a context and the positions of the date fields, so callers should go
 * through getInstance to get freshly read positions.
 */
public class DateTimeUtil {

	private static final String TAG = DateTimeUtil.class.getSimpleName();
	/**
	 * Created lazily by getInstance, whose synchronized modifier keeps two threads from building
	 * separate copies.
	 */
	private static DateTimeUtil instance = null;
	private Context context = null;
	private boolean is24Hour = false;
	/**
	 * Position of the first 'd', 'M', 'y' and 'E' in the current date pattern, or -1 when the
	 * letter is absent or no pattern was found; the formatters compare these positions only to
	 * decide field order.
	 */
	private int dayIndex = -1;
	private int monthIndex = -1;
	private int yearIndex = -1;
	private int weekIndex = -1;

	/**
	 * The ctx argument is ignored; the application context is held instead, so the singleton keeps
	 * no reference to the caller's context.
	 */
	public DateTimeUtil(Context ctx) {
		context = WearableApplication.getInstance().getApplicationContext();
	}

	/**
	 * Returns true when a pattern was found and indexed, and false when the pattern is empty or
	 * any step throws. Example: a setting of dd-MM-yyyy gives day 0, month 3, year 6 and week -1.
	 */
	public boolean refreshDateFormat() {
		boolean ret = true;
		try {

			final String sdFormat = Settings.System.getString(
					context.getContentResolver(), Settings.System.DATE_FORMAT);
			is24Hour = DateFormat.is24HourFormat(context);
			String pattern = "";
			// An unset or blank system setting falls back to the default locale's medium date plus
			// short time pattern.
			if (sdFormat == null || sdFormat.equals("")) {
				java.text.DateFormat shortSDF = java.text.DateFormat.getDateTimeInstance(
						java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
				// The cast throws if the locale gives a formatter that is not a SimpleDateFormat;
				// the catch turns that into a false result and leaves the index fields as they
				// were.
				pattern = ((SimpleDateFormat) shortSDF).toPattern();
			} else {
				pattern = sdFormat;
			}
			if (pattern == null || pattern.equals("")) {
				dayIndex = -1;
				monthIndex = -1;
				yearIndex = -1;
				weekIndex = -1;
				ret = false;
			}

			else {
				// indexOf finds the first occurrence, so only the leading letter of a run such as
				// MMM or yyyy counts.
				dayIndex = pattern.indexOf("d");
				monthIndex = pattern.indexOf("M");
				yearIndex = pattern.indexOf("y");
				weekIndex = pattern.indexOf("E");
				ret = true;
			}

			Log.d(TAG, "getTimeFormat" + " Settings.System.DATE_FORMAT:" + pattern + ","
					+ yearIndex + "," + monthIndex + "," + dayIndex + ","
					+ weekIndex + "," + is24Hour);

		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public String formatMonthDay(long date) {


		String locatedMonthDay;

		// Chinese and Japanese get the platform's own localized date text, which does not use the
		// index fields.
		if (Locale.getDefault().getLanguage()
				.equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage()
						.equals(Locale.JAPANESE.getLanguage()))
			locatedMonthDay = DateUtils.formatDateTime(context, date,
					DateUtils.FORMAT_SHOW_DATE);
		else {

            // Example: with dd-MM-yyyy the month (3) follows the day (0), so the pattern flips to
            // dd MMM. Before any refresh both indices are -1 and the default MMM dd stays.
            String pattern = "MMM dd";
            if(monthIndex>dayIndex) // day comes before month in the system format
                pattern = "dd MMM";

            Date dt = new Date(date);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
                    Locale.getDefault());

            locatedMonthDay = simpleDateFormat.format(dt);
        }

		return locatedMonthDay;
	}

	public String formatMonthYear(long date) {
		// Example: yyyy-MM-dd puts the year at 0 and the month at 5, giving yyyy MMM; dd-MM-yyyy
		// has month 3 before year 6 and keeps MMM yyyy.
		String pattern = "MMM yyyy";
		if (monthIndex > yearIndex) // year comes before month in the system format
			pattern = "yyyy MMM";
		Date dt = new Date(date);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
				Locale.getDefault());

		return simpleDateFormat.format(dt);
	}

	/**
	 * Refreshes the indices on every call, not only on creation, so a change to the system date
	 * format is seen by the next caller.
	 */
	public static synchronized DateTimeUtil getInstance(Context context) {
		if (instance == null)
			instance = new DateTimeUtil(context);
		instance.refreshDateFormat();
		return instance;
	}

	public static long todayStartMillis() {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Zeroing the time first clears the millisecond field, which the set call below does not
		// touch; without it the result would carry the current milliseconds.
		calendar.setTimeInMillis(0);
		calendar.set(mYear, mMonth, mDay, 0, 0, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * month is zero-based as in Calendar. A fixed 86,400,000 ms is added to local midnight rather
	 * than one calendar day.
	 */
	public static long nextDayMillis(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(0);
		calendar.set(year, month, day, 0, 0, 0);
		return calendar.getTimeInMillis() + 24L * 3600L * 1000L;
	}
	
	/**
	 * The first moment of the year 2000 in UTC is 946,684,800,000 ms, moved back by the sub-hour
	 * part of the local offset when that is enabled. Example: in a +5:30 zone after
	 * buildClockSetting enabled it, 1,800,000 ms is subtracted, giving 946,683,000,000.
	 */
	public static long baseEpochMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(0);
		calendar.set(2000, 0,
				1, 0, 0, 0);		
		return calendar.getTimeInMillis() - DateTimeUtil.subHourOffsetMillis();
	}

	/**
	 * Counts back whole 24-hour spans from today's local midnight; 0 gives today's start and a
	 * negative num gives a later day.
	 */
	public static long millisDaysAgo(int num) {
		long todayStart = currentDayStart();
		return todayStart - (long) num * 24L * 60L * 60L * 1000L;
	}

	/**
	 * Local midnight of the day containing targetTime, found by rebuilding the date with the time
	 * and milliseconds cleared.
	 */
	public static long startOfDay(long targetTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(targetTime);

		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.setTimeInMillis(0);
		calendar.set(mYear, mMonth, mDay, 0, 0, 0);

		return calendar.getTimeInMillis();
	}
	
	public static String formatIsoDate(long targetTime){
		Date dt = new Date(targetTime);
		SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return isoDateFormat.format(dt);		
	}

	/**
	 * Produces year_monthday_hourminutesecond with 24-hour hours and no other separators, so the
	 * text fits in a file name; formatShortFileStamp is the same without seconds.
	 */
	public static String formatFileStamp(long targetTime){
		Date dt = new Date(targetTime);
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MMdd_HHmmss",
				Locale.getDefault());
		return fileNameFormat.format(dt);		
	}
	
	public static String formatLogTimestamp(long targetTime){
		Date dt = new Date(targetTime);
		// The pattern has a space before the milliseconds and a trailing space, and both are
		// copied into the output.
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss .SSS ", Locale.getDefault());
		return dft.format(dt);		
	}

	public static String formatShortFileStamp(long targetTime){
		Date dt = new Date(targetTime);
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MMdd_HHmm",
				Locale.getDefault());
		return fileNameFormat.format(dt);	
	}
	
	/**
	 * Uses the default locale's default date style with no time part.
	 */
	public static String formatLocaleDate(long targetTime){
		Date dt = new Date(targetTime);
		return java.text.DateFormat.getDateInstance().format(dt);
	}
	
	/**
	 * The year piece is the text of the system medium date/short time pattern from the first 'y'
	 * up to the first 'M'. The day piece is the text from the first 'd' up to the first space.
	 * Example: with yyyy'A'M'B'd'C' H:mm, year is yyyy'A' and day is d'C'. substring throws when
	 * 'M' precedes 'y' or no space follows 'd'; both callers run this inside a try that falls back
	 * to a locale default.
	 */
	public static String replaceForChinese(String pattern){
		
		final java.text.DateFormat shortSDF = java.text.DateFormat
				.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
		String sysPattern = ((SimpleDateFormat) shortSDF).toPattern();
		int yearIndex = sysPattern.indexOf('y');
		int monthIndex = sysPattern.indexOf('M');
		int dayIndex = sysPattern.indexOf('d');
		int sepIndex = sysPattern.indexOf(' ');
		String year = sysPattern.substring(yearIndex, monthIndex);
		String day = sysPattern.substring(dayIndex, sepIndex);
		
		// Each 'd' character is replaced on its own, and each yyyy run is replaced as a whole.
		String destPattern = pattern.replace("yyyy", year).replace("d", day);
		
		Log.v(TAG, "replaceForChinese:" + sysPattern + " [" + year + " " + day + "] => " + destPattern);
		
		return destPattern;
	}
	
	/**
	 * Formats date plus time from the system date-format setting, turning its dashes into
	 * separators chosen by where MMM sits and by language, then appends 12- or 24-hour time. If
	 * the setting is unset or any step throws, a locale medium date/short time pattern adjusted to
	 * the hour preference is used instead.
	 */
	public static String formatDateSetting(Context context, long targetTime) {
		String locatedTime = null;
		// languages that separate the date parts with dots
		String[] languageList = { "ru", "de", "cs", "hr", "hu", "pl", "ro",
				"sk", "sl", "bg", "sr" };

		try {
			final String sdFormat = Settings.System.getString(
					context.getContentResolver(), Settings.System.DATE_FORMAT);

			Log.d(TAG, "Settings.System.DATE_FORMAT:" + sdFormat);

			String pattern = "";

			if (sdFormat != null && !sdFormat.equals("")) {

				int dayIndex = sdFormat.indexOf("d");
				int daydayIndex = sdFormat.indexOf("dd");
				int monthIndex = sdFormat.indexOf("MM");
				int yearIndex = sdFormat.indexOf("yyyy");
				int monthMMMIndex = sdFormat.indexOf("MMM");
				int weekIndex = sdFormat.indexOf("EE");

				// Only a MMM found after position 0 takes this branch, where dashes become spaces
				// and commas. Example: yyyy-MMM-d-EE becomes yyyy MMM d,EE; EE-MMM-d-yyyy becomes
				// EE,MMM d,yyyy; EE-d-MMM-yyyy becomes EE,d MMM yyyy.
				if (monthMMMIndex > 0) {
					if (yearIndex == 0) {
						pattern = sdFormat.replaceFirst("-", " ")
								.replaceFirst("-", " ").replaceFirst("-", ",");
					} // EEE MMM yyyy dd
					else if (weekIndex == 0) {
						pattern = sdFormat.replaceFirst("-", ",");
						// True when MMM comes after the day, as in EE-d-MMM-yyyy; a missing dd has
						// position -1 and always passes its half of the test.
						if (monthMMMIndex >= dayIndex
								&& monthMMMIndex >= daydayIndex) {
							pattern = pattern.replaceAll("-", " ");
						} else {
							pattern = pattern.replaceFirst("-", " ")
									.replaceFirst("-", ",");

						}
					}

					else { // dd MMM yyyy
						pattern = sdFormat.replaceAll("-", " ");
					}

				} else {
					// Numeric month settings pick a separator by language: dots for the listed
					// languages, dashes kept for Dutch and for Chinese in China, spaces for
					// Turkish and slashes otherwise. Example: dd-MM-yyyy under German becomes
					// dd.MM.yyyy.
					String languageDefault = Locale.getDefault().getLanguage();
					String country = Locale.getDefault().getCountry()
							.toLowerCase();
					Log.d(TAG, "languageDefault: " + languageDefault
							+ ",Country: " + country);
					String languageSw = languageDefault.toLowerCase();
					Log.d(TAG, "languageSw: " + languageSw);
					if (languageSw != null) {
						boolean find = false;
						for (String l : languageList) {
							if (l.equals(languageSw)) {
								find = true;
							}
						}
						if (find == true) {
							pattern = sdFormat.replaceAll("-", ".");
						} // Dutch keeps the dashes
						else if (languageSw != null && languageSw.equals("nl")) {
							pattern = sdFormat.replaceAll("-", "-");
						} // Chinese (zh_CN) keeps the dashes
						else if (languageSw != null && languageSw.equals("zh")
								&& country != null && country.equals("cn")) {
							pattern = sdFormat.replaceAll("-", "-");
						} // Turkish
						else if (languageSw != null && languageSw.equals("tr")) {
							pattern = sdFormat.replaceAll("-", " ");
						} else {
							pattern = sdFormat.replaceAll("-", "/");
						}
					} else {
						pattern = sdFormat.replaceAll("-", "/");
					}
				}
				// Example: dd.MM.yyyy becomes dd.MM.yyyy HH:mm with 24-hour time on, or dd.MM.yyyy
				// hh:mm a with it off.
				boolean is24Hour = DateFormat.is24HourFormat(context);
				if (is24Hour) {
					pattern += " HH:mm";
				} else {
					pattern += " hh:mm a";
				}

				Log.d(TAG, "Settings.System.DATE_FORMAT:" + pattern + ","
						+ yearIndex + "," + monthMMMIndex + "," + dayIndex);
				// Only Chinese patterns that still spell the month as MMM get the system year and
				// day pieces.
				if (pattern.contains("MMM")
						&& Locale.getDefault().getLanguage()
								.equals(Locale.CHINESE.getLanguage())) {
					
					pattern = replaceForChinese(pattern);
					
				}
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
						Locale.getDefault());
				Date dt = new Date(targetTime);
				locatedTime = simpleDateFormat.format(dt);
			} else {
				locatedTime = null;
			}
		} catch (Exception e) {
			locatedTime = null;
		}
		// Reached when the setting is unset or blank, or when anything above threw, including
		// SimpleDateFormat rejecting a rewritten pattern.
		if (locatedTime == null || locatedTime.equals("")) {
			final java.text.DateFormat shortSDF = java.text.DateFormat
					.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
			String pattern = ((SimpleDateFormat) shortSDF).toPattern();
			Log.d(TAG, " sdf: " + pattern);
			// The locale default can disagree with the user's 12/24-hour choice, so the two known
			// time shapes are swapped and any other shape is left as it is. Example: h:mm a
			// becomes HH:mm when 24-hour time is on.
			if (DateFormat.is24HourFormat(context)) {
				if (pattern.contains("h:mm a")) {
					pattern = pattern.replace("h:mm a", "HH:mm");
				} else if (pattern.contains("ah:mm")) {
					pattern = pattern.replace("ah:mm", "HH:mm");
				}

			} else {
				if (pattern.contains("HH:mm")) {
					pattern = pattern.replace("HH:mm", "h:mm a");
				}
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
					Locale.getDefault());
			Date dt = new Date(targetTime);
			locatedTime = simpleDateFormat.format(dt);

		}
		Log.d(TAG, " year: " + locatedTime);

		return locatedTime;
	}

	/**
	 * Joins the platform's user-configured date format and time format with one space.
	 */
	public static String formatDateAndTime(Context context, long targetTime) {
		java.text.DateFormat dateFo = android.text.format.DateFormat
				.getDateFormat(context);
		java.text.DateFormat timeFo = android.text.format.DateFormat
				.getTimeFormat(context);
		Date d = new Date(targetTime);

		Log.d(TAG, "dateFo:" + dateFo.format(d));
		Log.d(TAG, "timeFo:" + timeFo.format(d));

		return dateFo.format(d) + " " + timeFo.format(d);
	}

	/**
	 * Returns 1 to 6 for the order of day, month and year in the system setting: 1 d-M-y, 2 d-y-M,
	 * 3 M-d-y, 4 M-y-d, 5 y-M-d, 6 y-d-M. An unset or blank setting gives 1. A missing field has
	 * position -1 and so counts as first; two missing fields tie, match no test and give 1.
	 */
	public static int getDateFormatType(Context context) {
		int type = 1;
		int dayIndex = -1;
		int daydayIndex = -1;
		int monthIndex = -1;
		int yearIndex = -1;
		int weekIndex = -1;
		int monthMMMIndex = -1;
		String sdFormat = null;

		sdFormat = Settings.System.getString(context.getContentResolver(),
				Settings.System.DATE_FORMAT);
		Log.d(TAG, "Settings.System.DATE_FORMAT:" + sdFormat);

		if (sdFormat != null && !sdFormat.equals("")) {
			dayIndex = sdFormat.indexOf("d");
			daydayIndex = sdFormat.indexOf("dd");
			// MM also matches the start of MMM, so text months are ordered the same way as numeric
			// ones.
			monthIndex = sdFormat.indexOf("MM");
			yearIndex = sdFormat.indexOf("yyyy");
			monthMMMIndex = sdFormat.indexOf("MMM");
			weekIndex = sdFormat.indexOf("EE");
			Log.d(TAG, "dayIndex = " + dayIndex);
			Log.d(TAG, "daydayIndex= " + daydayIndex);
			Log.d(TAG, "monthIndex= " + monthIndex);
			Log.d(TAG, "yearIndex= " + yearIndex);
			Log.d(TAG, "weekIndex= " + weekIndex);
			Log.d(TAG, "MMMIndex= " + monthMMMIndex);

			// Example: yyyy-MM-dd gives day 8, month 5, year 0, so only the type 5 test holds;
			// MM-dd-yyyy gives day 3, month 0, year 6, which is type 3.
			if (dayIndex < monthIndex && dayIndex < yearIndex
					&& monthIndex < yearIndex) {
				type = 1;
			} else if (dayIndex < monthIndex && dayIndex < yearIndex
					&& monthIndex > yearIndex) {
				type = 2;
			} else if (dayIndex > monthIndex && dayIndex < yearIndex
					&& monthIndex < yearIndex) {
				type = 3;
			} else if (dayIndex > monthIndex && dayIndex > yearIndex
					&& monthIndex < yearIndex) {
				type = 4;
			} else if (dayIndex > monthIndex && dayIndex > yearIndex
					&& monthIndex > yearIndex) {
				type = 5;
			} else if (dayIndex < monthIndex && dayIndex > yearIndex
					&& monthIndex > yearIndex) {
				type = 6;
			} else {
				type = 1;
			}

		}
		return type;
	}

	/**
	 * Same rewriting of the system date setting as formatDateSetting but with no time appended; on
	 * an unset setting or any exception the locale's medium date format is used.
	 */
	public static String formatDateOnly(Context context, long targetTime) {
		String locatedYear = null;
		// languages that separate the date parts with dots
		String[] languageList = { "ru", "de", "cs", "hr", "hu", "pl", "ro",
				"sk", "sl", "bg", "sr" };

		try {
			final String sdFormat = Settings.System.getString(
					context.getContentResolver(), Settings.System.DATE_FORMAT);

			Log.d(TAG, "Settings.System.DATE_FORMAT:" + sdFormat);

			String pattern = "";

			if (sdFormat != null && !sdFormat.equals("")) {

				int dayIndex = sdFormat.indexOf("d");
				int daydayIndex = sdFormat.indexOf("dd");
				int monthIndex = sdFormat.indexOf("MM");
				int yearIndex = sdFormat.indexOf("yyyy");
				int monthMMMIndex = sdFormat.indexOf("MMM");
				int weekIndex = sdFormat.indexOf("EE");

				if (monthMMMIndex > 0) {
					if (yearIndex == 0) {
						pattern = sdFormat.replaceFirst("-", " ")
								.replaceFirst("-", " ").replaceFirst("-", ",");
					} // EEE MMM yyyy dd
					else if (weekIndex == 0) {
						pattern = sdFormat.replaceFirst("-", ",");
						if (monthMMMIndex >= dayIndex
								&& monthMMMIndex >= daydayIndex) {
							pattern = pattern.replaceAll("-", " ");
						} else {
							pattern = pattern.replaceFirst("-", " ")
									.replaceFirst("-", ",");

						}
					}

					else { // dd MMM yyyy
						pattern = sdFormat.replaceAll("-", " ");
					}

				} else {
					String languageDefault = Locale.getDefault().getLanguage();
					String country = Locale.getDefault().getCountry()
							.toLowerCase();
					Log.d(TAG, "languageDefault: " + languageDefault
							+ ",Country: " + country);
					String languageSw = languageDefault.toLowerCase();
					Log.d(TAG, "languageSw: " + languageSw);
					if (languageSw != null) {
						boolean find = false;
						for (String l : languageList) {
							if (l.equals(languageSw)) {
								find = true;
							}
						}
						if (find == true) {
							pattern = sdFormat.replaceAll("-", ".");
						} // Dutch keeps the dashes
						else if (languageSw != null && languageSw.equals("nl")) {
							pattern = sdFormat.replaceAll("-", "-");
						} // Chinese (zh_CN) keeps the dashes
						else if (languageSw != null && languageSw.equals("zh")
								&& country != null && country.equals("cn")) {
							pattern = sdFormat.replaceAll("-", "-");
						} // Turkish
						else if (languageSw != null && languageSw.equals("tr")) {
							pattern = sdFormat.replaceAll("-", " ");
						} else {
							pattern = sdFormat.replaceAll("-", "/");
						}
					} else {
						pattern = sdFormat.replaceAll("-", "/");
					}
				}

				Log.d(TAG, "Settings.System.DATE_FORMAT:" + pattern + ","
						+ yearIndex + "," + monthMMMIndex + "," + dayIndex);
				if (pattern.contains("MMM")
						&& Locale.getDefault().getLanguage()
								.equals(Locale.CHINESE.getLanguage())) {
					
					pattern = replaceForChinese(pattern);
					
				}
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
						Locale.getDefault());
				Date dt = new Date(targetTime);
				locatedYear = simpleDateFormat.format(dt);
			} else {
				locatedYear = null;
			}
		} catch (Exception e) {
			locatedYear = null;
		}
		if (locatedYear == null || locatedYear.equals("")) {
			final java.text.DateFormat shortSDF = java.text.DateFormat
					.getDateInstance(java.text.DateFormat.MEDIUM);
			SimpleDateFormat simpleDateFormat = (SimpleDateFormat) shortSDF;

			Date dt = new Date(targetTime);
			locatedYear = simpleDateFormat.format(dt);

		}
		Log.d(TAG, " year: " + locatedYear);

		return locatedYear;

	}

	/**
	 * Always 24-hour, whatever the user's preference.
	 */
	public static String formatHourMinute(long targetTime) {
		Date dt = new Date(targetTime);
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dt);
	}

	/**
	 * on selects the 12-hour form with an AM/PM marker; false gives 24-hour.
	 */
	public static String formatTimeOfDay(final boolean on, long targetTime) {
		Date date = new Date(targetTime);
		return new SimpleDateFormat(on ? "hh:mm a" : "HH:mm",
				Locale.getDefault()).format(date);
	}

	public static int currentYear() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Same computation as todayStartMillis.
	 */
	public static long currentDayStart() {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.setTimeInMillis(0);
		calendar.set(mYear, mMonth, mDay, 0, 0, 0);

		return calendar.getTimeInMillis();
	}

	/**
	 * Compares local midnights, so 23:59 and 00:01 of the next day differ while 00:01 and 23:59 of
	 * one day match.
	 */
	public static boolean isSameDay(long a, long b) {
		long as = startOfDay(a);
		long bs = startOfDay(b);

		return (as == bs);
	}

	/**
	 * Strictly greater than 86,400,000 ms; argument order matters, and b earlier than a always
	 * gives false.
	 */
	public static boolean isOverOneDay(long a, long b) {
		return (b - a > 24L * 60L * 60L * 1000L);
	}
	
	/**
	 * The L suffixes keep the product 2,592,000,000 in long arithmetic; as an int it would exceed
	 * 2,147,483,647 and wrap.
	 */
	public static boolean isOverThirtyDays(long a, long b) {
		return (b - a > 30L * 24L * 60L * 60L * 1000L);
	}
	
	/**
	 * Years before 2000 give negative values.
	 */
	public static int yearSince2000(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.YEAR) - 2000;
	}
	
	/**
	 * Calendar months are zero-based, so the +1 yields 1 to 12.
	 */
	public static int monthValue(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.MONTH) + 1;
	}

	public static int dayOfMonth(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static int hourOfDay(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int minuteOfHour(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.MINUTE);
	}

	public static int secondOfMinute(long targetTime) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(targetTime);
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Local midnight on the first day of the current week, with weeks starting at startDayOfWeek
	 * (Calendar.SUNDAY to SATURDAY), then moved back num weeks of fixed length.
	 */
	public static long weekStartMillis(int num, int startDayOfWeek) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);
		int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.setTimeInMillis(0);
		calendar.setFirstDayOfWeek(startDayOfWeek);
		calendar.set(mYear, mMonth, mDay, 0, 0, 0);

		// Example: today Wednesday (4) with weeks starting Monday (2) gives diff 2, so step back 2
		// days. Today Sunday (1) gives diff -1, so step back 0-(-1)-7 = -6 days to the previous
		// Monday.
		int diff = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();

		if (diff >= 0)
			calendar.add(Calendar.DAY_OF_MONTH, 0 - diff);
		else
			calendar.add(Calendar.DAY_OF_MONTH, 0 - diff - 7);
		
		long diffInMillis = (long) num * 7L * 24L * 60L * 60L * 1000L;

		return calendar.getTimeInMillis() - diffInMillis;
	}

	/**
	 * add rolls over the year, so in January num 1 gives the first of December of the year before.
	 */
	public static long monthStartMillis(int num) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);

		calendar.setTimeInMillis(0);
		calendar.set(mYear, mMonth, 1, 0, 0, 0);

		calendar.add(Calendar.MONTH, 0 - num);

		return calendar.getTimeInMillis();
	}

	public static long yearStartMillis(int num) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);

		calendar.setTimeInMillis(0);
		calendar.set(mYear - num, 0, 1, 0, 0, 0);

		return calendar.getTimeInMillis();
	}

	/**
	 * Day count of the month that lies months before the current one. Example: in March with
	 * months 1 this is February, 28 or 29.
	 */
	public static int daysInMonthAgo(int months) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);
		int mMonth = calendar.get(Calendar.MONTH);

		calendar.setTimeInMillis(0);
		calendar.set(mYear, mMonth, 1, 0, 0, 0);

		calendar.add(Calendar.MONTH, 0 - months);

		return calendar.getActualMaximum(Calendar.DATE);
	}

	/**
	 * y counts years back from the current year and m counts months forward from that year's
	 * January, with overflow rolling into later years. Example: y 0 and m 13 read February of next
	 * year.
	 */
	public static int daysInMonth(int y, int m) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);

		calendar.setTimeInMillis(0);
		calendar.set(mYear - y, 0, 1, 0, 0, 0);

		calendar.add(Calendar.MONTH, m);

		return calendar.getActualMaximum(Calendar.DATE);
	}

	/**
	 * Week numbering follows the default locale's first day of week and minimal days in the first
	 * week.
	 */
	public static int weekOfYear(long timeInMillis) {
		Calendar calendar = Calendar.getInstance();		
		calendar.setTimeInMillis(timeInMillis);
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	// Part of the time zone offset below a whole hour, in milliseconds
	public static int subHourOffsetMillis(){
		// Example: a +5:45 zone is 20,700,000 ms, whole hours 5, remainder 2,700,000 ms. For -3:30
		// the division truncates toward zero to -3, leaving -1,800,000 ms. Returns 0 while the
		// flag is off.
		if(hourOffsetEnabled){
			Time t = new Time();
			t.setToNow();
			TimeZone tz = TimeZone.getTimeZone(t.timezone);

			int offsetMillis = tz.getOffset(System.currentTimeMillis());
			int offsetHours = offsetMillis / 1000 / 60 / 60;		
			offsetMillis -= (offsetHours * 1000 * 60 * 60);
			return offsetMillis;
		} else
			return 0;

	}
	
	/**
	 * Written only by buildClockSetting: true after a build for any watch type other than 2, false
	 * after one for type 2 and before any build.
	 */
	private static boolean hourOffsetEnabled = false;
	
	/**
	 * Eight bytes: year minus 2000 (0 before 2000), month 1 to 12, day, hour, minute, second,
	 * offset code and a flag byte. Flag bit 0 is the 12-hour setting, bit 1 marks a nonzero
	 * daylight-saving amount, and the bits from 2 up hold dateFormatCode.
	 */
	public static byte[] buildClockSetting() {

		Log.v(TAG, "---------------------- get Clock ----------------------");		
		Time t = new Time();
		t.setToNow();

		TimeZone tz = TimeZone.getTimeZone(t.timezone);
		int offsetSeconds = tz.getOffset(System.currentTimeMillis()) / 1000;
		

		int hoursOffset = 0;
		// For watch type 2 an offset that is not a whole hour is sent as its count of quarter
		// hours plus 60, for either sign; whole hours are sent as hours. Example: +5:30 is 330
		// minutes, 22 quarters, 22 % 4 is 2, so 82; -3:30 is -14 quarters, so 46; +8:00 sends 8.
		if (BleStateManager.getInstance().getCurrentWatchType() == 2) {
			int offsetMinutesTotal = (offsetSeconds / 60);
			int offsetMinutesQuarterRemainder = (offsetMinutesTotal / 15);
			if (Math.abs(offsetMinutesQuarterRemainder) % 4 != 0) {
				if (offsetMinutesQuarterRemainder > 0) {
					hoursOffset = offsetMinutesQuarterRemainder + 60;
				} else {
					hoursOffset = offsetMinutesQuarterRemainder + 60;
				}
			} else {
				hoursOffset = (offsetSeconds / 60) / 60;
			}
			// The quarter-hour code already carries the fraction, so the sub-hour correction in
			// baseEpochMillis is switched off.
			hourOffsetEnabled = false;
			
		} else {
			// Other watches get whole hours truncated toward zero; the remainder is applied
			// through subHourOffsetMillis, enabled here.
			hoursOffset = (offsetSeconds / 60) / 60;
			hourOffsetEnabled = true;
			
		}

		byte days = (byte)0;
		if(0 != tz.getDSTSavings()){
			days |= 0x01 << 1;	
		}

		ContentResolver cv=WearableApplication.getInstance().getApplicationContext().getContentResolver();
		String strTimeFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.TIME_12_24);
		// A missing TIME_12_24 value leaves bit 0 clear, as 24 does.
		if(strTimeFormat != null)
		{
			if(strTimeFormat.equals("12"))
			{
				days |= 0x01;
			}
		}

		String dateSetting = Settings.System.getString(cv, Settings.System.DATE_FORMAT);		
		
		// dateFormatCode returns 0 to 5, so it fills bits 2 to 4 without touching bits 0 and 1.
		days |= (dateFormatCode(dateSetting)) << 2;		
			
		Logger.info(TAG, "SETTIME==> " + t + "," + hoursOffset + ","
				+ days + "DATE_FORMAT:"+dateSetting +" bits:"+days);
		
		// Time.month is zero-based, hence the +1; a negative hour offset keeps its
		// two's-complement form in the byte.
		return new byte[] { (byte)(t.year >= 2000 ? (t.year - 2000) : 0), (byte) (t.month + 1),
				(byte) t.monthDay, (byte) t.hour, (byte) t.minute,
				(byte) t.second, (byte) hoursOffset, (byte) days };
	}

	
	/**
	 * Exact matches only. Any other setting, including null, gives 0, the same code as MM-dd-yyyy;
	 * calling equals on the literal keeps null from throwing.
	 */
	private static int dateFormatCode(String dateSetting){
		int ret = 0;
		if("MM-dd-yyyy".equals(dateSetting)){
			ret = 0;
		} else if("dd-MM-yyyy".equals(dateSetting)){
			ret = 1;
			
		} else 	if("yyyy-MM-dd".equals(dateSetting)){
			ret = 2;
			
		} else	if("EE-MM-dd-yyyy".equals(dateSetting)||
				"EE-MMM-d-yyyy".equals(dateSetting)){
			ret = 3;
			
		} else if("EE-dd-MM-yyyy".equals(dateSetting)||
				"EE-d-MMM-yyyy".equals(dateSetting)	){
			ret = 4;
			
		} else if("yyyy-MM-dd-EE".equals(dateSetting)||
				"yyyy-MMM-d-EE".equals(dateSetting)){
			ret = 5;
		}	
		return ret;
	}
	
	/**
	 * Example: +5:45 is 345 minutes, returned as 5.75; dividing by 60000 first drops any leftover
	 * seconds.
	 */
	public static float timezoneHours(){
		Time t = new Time();
		t.setToNow();

		TimeZone tz = TimeZone.getTimeZone(t.timezone);
		int offsetMinutes = tz.getOffset(System.currentTimeMillis()) / 60000;

		return offsetMinutes / 60.0f;		
	}

	/**
	 * Month m is zero-based; values outside 0 to 11 roll into neighbouring years because Calendar
	 * is lenient by default.
	 */
	public static long monthStartMillisOf(int y, int m) {
		Calendar calendar = Calendar.getInstance();
		int mYear = calendar.get(Calendar.YEAR);

		calendar.setTimeInMillis(0);
		calendar.set(mYear - y, m, 1, 0, 0, 0);

		return calendar.getTimeInMillis();
	}
	
	/**
	 * Outside Chinese and Japanese the date is always MMM dd, without the system field order used
	 * by formatMonthDay. The time after the comma follows the user's preference.
	 */
	public static String formatDateWithTime(Context context, long targetTime) {
		String locatedMonthDay;

		if (Locale.getDefault().getLanguage()
				.equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage()
						.equals(Locale.JAPANESE.getLanguage()))
			{
			locatedMonthDay = DateUtils.formatDateTime(context, targetTime,
					DateUtils.FORMAT_SHOW_DATE);
			return locatedMonthDay + ", " + formatTimeOnly(context, targetTime);
		}else {
			String pattern = "MMM dd"; 
			Date dt = new Date(targetTime);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern,
					Locale.getDefault());
			locatedMonthDay = simpleDateFormat.format(dt);
			return locatedMonthDay + ", " + formatTimeOnly(context, targetTime);		
		}

	}
	
	/**
	 * Follows the user's 12/24-hour choice through the platform time format.
	 */
	public static String formatTimeOnly(Context context, long targetTime) {
		java.text.DateFormat timeFo = android.text.format.DateFormat
				.getTimeFormat(context);
		Date d = new Date(targetTime);
		return timeFo.format(d);
	}
	

}
