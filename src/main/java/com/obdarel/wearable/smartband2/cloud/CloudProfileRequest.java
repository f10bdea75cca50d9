/*
 * Synchronizes the user's profile, avatar and phone device record between local ProfilePrefs and
 * the cloud "/api/profile" endpoints. Each public method builds a CloudRequest with auth headers
 * and submits it to the shared PooledHttpRequestTask executor pool. An anonymous task handles the
 * reply: its onPostExecute passes the response string to deliverResult. Local and server copies
 * are reconciled by comparing the stored mtime with the server's updated_timestamp. Newer local
 * data is pushed through updateCloudProfileInfo and newer server data is written into
 * ProfilePrefs, while avatar timestamps decide between AvatarSync upload and download.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;

import com.obdarel.wearable.smartband2.cloud.profile.CloudUserDevice;
import com.obdarel.wearable.smartband2.cloud.profile.CloudUserProfile;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UserProfile;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudProfileRequest {

	/**
	 * Maps the stored Gender to the string sent to the server. Any value other than male or female
	 * falls back to "male", including a null returned by getGender.
	 */
	private static String genderName(Context context) {

		if (ProfilePrefs.getInstance(context).getGender() == Gender.male) {
			return "male";
		}

		if (ProfilePrefs.getInstance(context).getGender() == Gender.female) {
			return "female";
		}

		return "male";
	}

	/**
	 * Downloads the cloud profile and merges it with local prefs. The caller's handler receives
	 * 65410 on the avatar paths that end without a download, and the avatar download itself
	 * receives the same handler.
	 */
	public static void fetchCloudProfileInfo(final Handler handler,
			final Context context) {
		Logger.info("CloudProfileRequest", "getCloudProfileInfo");

		String muRl = "/api/profile";
		// Appends the current time in whole seconds as a query string, so each call uses a
		// distinct URL; for example, 1234567 ms gives "/api/profile?1234".
		muRl = muRl + "?" + Long.toString(System.currentTimeMillis() / 1000);
		Logger.debug("CloudProfileRequest", "getCloudProfileInfo get muRl : " + muRl) ;
		CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, muRl);
		request.addAuthHeaders();

		// Collects server values with local fallbacks for each field. It is final so the anonymous
		// task can fill it after the response arrives.
		final CloudUserProfile profile = new CloudUserProfile();

		new PooledHttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object result) {
				deliverResult((String) result);
			}

			@Override
			protected void deliverResult(String result) {
				// The whole raw response is logged before any parsing, so it appears in the log
				// even when parsing fails below.
				logChunked("CloudProfileRequest", result);
				UserProfile mUserProfile = new UserProfile();
				// The -1 values remain if an exception is thrown before the byte counters are
				// read.
				long rxStart = -1;
				long txStart = -1;
				long rxBytes = -1;
				long txBytes = -1;
				try {
					// Snapshots this app uid's byte counters, which are read again after parsing
					// to log the difference.
					rxStart = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
					txStart = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
					// The status is read through request.getJsonString, while the body below is
					// parsed from result. If getJsonString returns null, equals throws
					// NullPointerException, and the catch at the end only logs it.
					if (request.getJsonString("status").equals("success")) {

						// get obj
						JSONObject json = new JSONObject(result);
						// org.json's getJSONObject throws JSONException when "profile" is missing
						// or not an object, which skips straight to the catch below.
						JSONObject object = json.getJSONObject("profile");

						// avatar_url
						if (object != null) {
							if (object == null
									|| object.isNull("avatar_url")
									|| object.getString("avatar_url").isEmpty()) {
								// No avatar URL on the server, so the handler is told at once and
								// nothing is downloaded.
								handler.sendEmptyMessage(65410);
							} else {
								String avatarUrl = object
										.getString("avatar_url");
								Logger.info("CloudProfileRequest",
										"getCloudProfileInfo returen avatar_url : "
												+ avatarUrl
												+ ", avatar_timestamp : "
												+ object.getLong("avatar_timestamp")
												+ ", local last photo_updatetime : "
												+ ProfilePrefs.getInstance(
														context).getPhotoLastUpdateTime());
								// A nonzero server timestamp that is not after the local photo
								// time means the local avatar is at least as new; a zero or later
								// server timestamp downloads instead. For example, server 100 and
								// local 150 uploads, 150 and 150 only sends 65410, and 200 and 150
								// downloads.
								if (0 != object.getLong("avatar_timestamp")
										&& object.getLong("avatar_timestamp") <= ProfilePrefs
												.getInstance(context)
												.getPhotoLastUpdateTime()) {
									if (object.getLong("avatar_timestamp") < ProfilePrefs
											.getInstance(context)
											.getPhotoLastUpdateTime()) {
										// local avatar is newer, upload it
										handler.sendEmptyMessage(65410);
										// The upload runs only when the icon file exists, but
										// 65410 has already been sent either way.
										File iconFile = CloudLoginState.getIconFile(context);
										if(iconFile != null && iconFile.exists())  {
											AvatarSync.uploadAvatar(context, iconFile);
										}
									} else {
										handler.sendEmptyMessage(65410);;
									}
								} else {
									AvatarSync.downloadAvatarBitmap(handler, context, avatarUrl, object.getLong("avatar_timestamp"));
								}

							}
						}

						// credential_id
						if (object != null && !object.isNull("credential_id")) {
							// getInt throws JSONException if credential_id is not numeric, which
							// ends the handler before the timestamp comparison.
							profile.setUserId(object.getInt("credential_id"));

						}

						// getLong throws JSONException when updated_timestamp is missing, so such
						// a reply stops here after the avatar handling has already run.
						Logger.info("CloudProfileRequest",
								"getCloudProfileInfo returen updated_timestamp : "
										+ object.getLong("updated_timestamp")
										+ ", local last updated_timestamp : "
										+ ProfilePrefs.getInstance(context)
												.getMtime());
						// if local LastUploadTime > server cloud profile
						// timestamp, upload
						if (object != null
								&& ProfilePrefs.getInstance(context).getMtime() > object
										.getLong("updated_timestamp")) {
							// Local mtime is newer, so the local profile is pushed with a null
							// nickname, which makes the upload read the name from prefs. Nothing
							// local is overwritten, and equal timestamps reach the "nothing to do"
							// branch.
							updateCloudProfileInfo(context, null);
						} else if (object != null
								&& ProfilePrefs.getInstance(context).getMtime() < object
										.getLong("updated_timestamp")) {
							// if local LastUploadTime < server cloud profile
							// timestamp, download
							ProfilePrefs
									.getInstance(context)
									.setMtime(
											object.getLong("updated_timestamp"));

							// nick_name
							if (object != null && !object.isNull("nick_name")
									&& !object.getString("nick_name").isEmpty()) {
								// The nick name is HTML-unescaped and stored right away through
								// updateName, separately from the saveProfile call at the end.
								ProfilePrefs
										.getInstance(context)
										.updateName(
												StringUtil.unescapeHtml(object
														.getString("nick_name")));

								Logger.info("CloudProfileRequest",
										object.getString("nick_name"));
							}

							// dob
							if (object != null && !object.isNull("dob")
									&& !object.getString("dob").isEmpty()
									&& object.getString("dob").indexOf('-') != -1
									&& object.getString("dob").indexOf('-') != object
											.getString("dob").lastIndexOf('-')) {
								// The dob is split at its first and last '-' into year, month and
								// day, so "1990-5-7" gives 1990, 5 and 7. The check above requires
								// two distinct dashes. A non-numeric part throws
								// NumberFormatException, which the catch blocks below only log.
								String birthdateString = object.getString("dob");
								profile.setBirthYear(Integer.valueOf(birthdateString
										.substring(0, birthdateString.indexOf('-'))));
								profile.setBirthMonth(Integer.valueOf(birthdateString
										.substring(birthdateString.indexOf('-') + 1,
												birthdateString.lastIndexOf('-'))));
								profile.setBirthDay(Integer.valueOf(birthdateString
										.substring(birthdateString.lastIndexOf('-') + 1,
												birthdateString.length())));
								Logger.info("CloudProfileRequest", "cloudbirthyear"
										+ Integer.valueOf(birthdateString.substring(0,
												birthdateString.indexOf('-'))));
								Logger.info("CloudProfileRequest", "cloudbirthmonth "
										+ Integer.valueOf(birthdateString.substring(
												birthdateString.indexOf('-') + 1,
												birthdateString.lastIndexOf('-'))));
								Logger.info("CloudProfileRequest", "cloudbirthday "
										+ Integer.valueOf(birthdateString.substring(
												birthdateString.lastIndexOf('-') + 1,
												birthdateString.length())));
							} else {
								// Reached when dob is missing, empty or lacks two distinct dashes.
								// For example, "1990-05" has indexOf equal to lastIndexOf, so the
								// stored local birth date is kept.
								Logger.info("CloudProfileRequest", "local years old");
								profile.setBirthYear(ProfilePrefs.getInstance(
										context).getBirthYear());
								profile.setBirthMonth(ProfilePrefs.getInstance(
										context).getBirthMonth());
								profile.setBirthDay(ProfilePrefs
										.getInstance(context).getBirthDay());
							}

							// gender
							if (object != null && !object.isNull("gender")
									&& !object.getString("gender").isEmpty()) {
								// The string is kept as the server sends it; only "male" and
								// "female" are mapped to the Gender enum further down.
								profile.setGender(object.getString("gender"));
							} else
								profile.setGender(genderName(context));

							// height
							if (object != null && !object.isNull("height")
									&& !object.getString("height").isEmpty()) {
								// A non-empty but non-numeric height passes the check above and
								// then throws JSONException in getInt, which the catch only logs.
								profile.setHeightCm(object.getInt("height"));
							} else
								profile.setHeightCm(ProfilePrefs.getInstance(
										context).getHeightCm());

							// unit
							if (object != null && !object.isNull("unit")
									&& !object.getString("unit").isEmpty()) {
								profile.setUnitSystem(object.getInt("unit"));
							} else
								profile.setUnitSystem(ProfilePrefs.getInstance(
										context).getUnitValue());

							// weight
							if (object != null && !object.isNull("weight")
									&& !object.getString("weight").isEmpty()) {
								// The JSON number is read as a double and narrowed to float for
								// the profile.
								profile.setWeightKg((float) object
										.getDouble("weight"));
							} else
								profile.setWeightKg(ProfilePrefs.getInstance(
										context).getWeightKg());

							// preferred_hand
							if (object != null && !object.isNull("preferred_hand")) {
								// Set only when present, and not copied into mUserProfile below.
								profile.setUsualHand(object
										.getString("preferred_hand"));
							}
							mUserProfile.mtime = object
									.getLong("updated_timestamp");
							// Age is the current year minus the birth year, so a birth year 40
							// below the current year gives 40, whether or not the birthday has
							// passed.
							mUserProfile.age = DateTimeUtil
									.currentYear() - profile.getBirthYear();
							mUserProfile.birthDay = profile.getBirthDay();
							// Any other gender string leaves mUserProfile.gender at whatever the
							// UserProfile constructor set.
							if("male".equals(profile.getGender())) {
								mUserProfile.gender = Gender.male;
							} else if("female".equals(profile.getGender())) {
								mUserProfile.gender = Gender.female;
							}

							mUserProfile.height = profile.getHeightCm();
							mUserProfile.weight = profile.getWeightKg();
							// isMetric is set to true on this path, while unit carries the
							// server's (or local) unit value.
							mUserProfile.isMetric = true;
							mUserProfile.unit = profile.getUnitSystem();
							mUserProfile.birthMonth = profile.getBirthMonth();
							mUserProfile.birthYear = profile.getBirthYear();
							// Writes all assembled fields to prefs in one call. The mtime was
							// already advanced to the server timestamp before the fields were
							// parsed.
							ProfilePrefs.getInstance(context).saveProfile(
									mUserProfile);

							Logger.info("CloudProfileRequest",
									"getCloudProfileInfo return success");
						} else {
							Logger.info("CloudProfileRequest",
									"getCloudProfileInfo return success and nothing to do");
						}
						Logger.info("CloudProfileRequest", profile.toString());
					} else {
						Logger.info("CloudProfileRequest",
								"getCloudProfileInfo return " + result);
					}

					// Byte counts are the counter difference over parsing and any calls made from
					// it.
					rxBytes = TrafficStats.getUidRxBytes(WelcomeActivity.appUid)
							- rxStart;
					txBytes = TrafficStats.getUidTxBytes(WelcomeActivity.appUid)
							- txStart;
					Logger.info("CloudProfileRequest",
							"jdoe add, get profile information, RXByte = "
									+ rxBytes + " TxByte = " + txBytes);
				} catch (NullPointerException e) {
					// Each of the three exception types is only logged. Prefs writes or handler
					// messages made before the failure stay in effect.
					Logger.info("CloudProfileRequest", e.getMessage());
					e.printStackTrace();
				} catch (JSONException e) {
					Logger.info("CloudProfileRequest", e.getMessage());
					e.printStackTrace();
				} catch (NumberFormatException e) {
					Logger.info("CloudProfileRequest", e.getMessage());
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}

	/**
	 * Uploads the local profile, but only when a profile is set and the user is logged in;
	 * otherwise it only logs. A non-null nickname replaces the stored name in the upload.
	 */
	public static void updateCloudProfileInfo(final Context context, String nickname) {
		Logger.info("CloudProfileRequest", "updateCloudProfileInfo");

		if (ProfilePrefs.getInstance(context).isProfileSet()
				&& CloudRequest.isLoggedIn()) {
			long rxStart = -1;
			long txStart = -1;
			long rxBytes = -1;
			long txBytes = -1;

			// The counters are read here and again right after executeOnExecutor returns, both on
			// the calling thread.
			rxStart = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
			txStart = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);

			ProfilePrefs pref = ProfilePrefs.getInstance(context);

			final CloudUserProfile profile = new CloudUserProfile();
			profile.setGender(genderName(context));
			profile.setBirthYear(pref.getBirthYear());
			profile.setBirthMonth(pref.getBirthMonth());
			profile.setBirthDay(pref.getBirthDay());
			profile.setHeightCm(pref.getHeightCm());
			profile.setWeightKg(pref.getWeightKg());
			profile.setUnitSystem(pref.getUnitValue());
			// The user setting state comes from PhonePersonalState, built from this context.
			profile.setUserSettingState(new PhonePersonalState(context)
					.getPhoneStateValue());

			if (nickname != null) {
				profile.setUserName(nickname);

			} else {
				// Passes the account user name from CloudRequest to getName and uses whatever name
				// it returns.
				profile.setUserName(pref.getName(CloudRequest.getUserName()));

			}

			CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST,
					"/api/profile");
			JsonMap json = new JsonMap();
			// Quotes are escaped on the way up; the fetch path HTML-unescapes the name on the way
			// back.
			json.put("nick_name", StringUtil.escapeQuotes(profile.getUserName()));

			// Joined without zero padding, so year 1990, month 5 and day 7 give "1990-5-7". This
			// is the form the fetch path splits at its first and last dash.
			json.put("dob", profile.getBirthYear() + "-" + profile.getBirthMonth()
					+ "-" + profile.getBirthDay());
			json.put("gender", profile.getGender());
			json.put("height", profile.getHeightCm());
			json.put("weight", profile.getWeightKg());

			json.put("user_setting_state", profile.getUserSettingState());
			// preferred_hand and the fields after it are not set in this method, so they send
			// whatever CloudUserProfile holds initially. The exception is unit, which is set from
			// prefs above.
			json.put("preferred_hand", profile.getUsualHand());
			json.put("running_stride", profile.getBodyFatPercent());
			json.put("walking_stride", profile.getMuscleRatio());
			json.put("unit", profile.getUnitSystem());
			json.put("xinfo_2", profile.getExtraInfo2());
			json.put("xinfo_3", profile.getExtraInfo3());
			json.put("xinfo_4", profile.getExtraInfo4());

			String request_info = json.toString();
			Logger.info("CloudProfileRequest", "updateCloudProfileInfo profile : "
					+ request_info);
			request.setRequestBody(request_info);

			request.addAuthHeaders();

			new PooledHttpRequestTask(null) {
				@Override
				protected void onPostExecute(Object result) {
					deliverResult((String) result);
				}

				@Override
				protected void deliverResult(String result) {
					try {
						// On success the server's updated_timestamp becomes the local mtime. The
						// next fetch or check then sees equal timestamps and does nothing.
						if (request.getJsonString("status").equals("success")) {

							Logger.info("CloudProfileRequest",
									"updateCloudProfileInfo return success");
							// get obj
							JSONObject json = new JSONObject(result);
							JSONObject object = json.getJSONObject("profile");
							ProfilePrefs.getInstance(context).setMtime(
									object.getLong("updated_timestamp"));
						} else {
							Logger.info("CloudProfileRequest",
									"updateCloudProfileInfo return " + result);
						}
					} catch (NullPointerException e) {
						Logger.info("CloudProfileRequest", e.getMessage());

						e.printStackTrace();
					} catch (JSONException e) {
						Logger.info("CloudProfileRequest", e.getMessage());

						e.printStackTrace();
					}
				}
			}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),
					request);
			rxBytes = TrafficStats.getUidRxBytes(WelcomeActivity.appUid) - rxStart;
			txBytes = TrafficStats.getUidTxBytes(WelcomeActivity.appUid) - txStart;
			Logger.info("CloudProfileRequest",
					"jdoe add, upload profile data, RXByte = " + rxBytes
							+ " TxByte = " + txBytes);
		} else {
			Logger.info("CloudProfileRequest", "updateCloudProfileInfo return nothing");
		}

	}

	/**
	 * Registers this phone as a device under "/api/profile/device/" plus the address from
	 * NetworkUtil.getMacAddress. This method has no login or profile check.
	 */
	public static void updateUserDeviceInfo(final Context context) {

		Logger.info("CloudProfileRequest", "updateUserDeviceInfo");

		CloudUserDevice uDevice = new CloudUserDevice();
		// Only the address and model are set. The other getters below send the object's initial
		// values, and the path uses the same getBluetoothAddress value that is sent as
		// mac_address.
		uDevice.setBluetoothAddress(NetworkUtil.getMacAddress(context));
		uDevice.setChipModel(Build.MODEL);// device_model

		Logger.info("CloudProfileRequest",
				"device_model is: " + uDevice.getChipModel());
		CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST,
				"/api/profile/device/" + uDevice.getBluetoothAddress());

		JsonMap json = new JsonMap();
		json.put("active", true);
		json.put("bluetooth_address", uDevice.getMacAddress());
		json.put("device_model", uDevice.getChipModel());// device_model
		json.put("firmware_version", uDevice.getProductName());
		json.put("ip_address", uDevice.getIpAddress());
		json.put("kernel_version", uDevice.getDeviceCode());
		json.put("mac_address", uDevice.getBluetoothAddress());
		json.put("phone_number", uDevice.getSerialNumber());

		json.put("xdevice_1", uDevice.getSignalStrength());
		json.put("xdevice_2", uDevice.getBatteryLevel());
		json.put("xdevice_3", uDevice.getNickname());
		json.put("xdevice_4", uDevice.getRemark());

		String request_info = json.toString();
		request.setRequestBody(request_info);

		request.addAuthHeaders();

		new PooledHttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object result) {
				deliverResult((String) result);
			}

			@Override
			protected void deliverResult(String result) {
				try {
					// The reply is only logged. A null status ends in the NullPointerException
					// catch, which prints the stack trace without logging.
					if (request.getJsonString("status").equals("success")) {
						Logger.info("CloudProfileRequest",
								"updateUserDeviceInfo return success");
					} else {
						Logger.info("CloudProfileRequest",
								"updateUserDeviceInfo return " + result);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}

	/**
	 * Lighter sync that only pushes local data when it is newer and never downloads profile fields
	 * or the avatar. It sends 63491 to the handler after a parsed reply, and at once when skipped
	 * because no profile is set or the user is not logged in.
	 */
	public static void checkCloudProfileInfo(final Handler handler,
			final Context context) {

		if (ProfilePrefs.getInstance(context).isProfileSet()
				&& CloudRequest.isLoggedIn()) {
			CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET,
					"/api/profile");
			Logger.info("CloudProfileRequest", "checkCloudProfileInfo");
			request.addAuthHeaders();

			new PooledHttpRequestTask(null) {
				@Override
				protected void onPostExecute(Object result) {
					deliverResult((String) result);
				}

				@Override
				protected void deliverResult(String result) {
					try {
						if (request.getJsonString("status").equals("success")) {
							Logger.info("CloudProfileRequest",
									"checkCloudProfileInfo return success");
							JSONObject json = new JSONObject(result);
							JSONObject object = json.getJSONObject("profile");

							// avatar_url
							if (object != null
									&& !object.isNull("avatar_url")
									&& !object.getString("avatar_url")
											.isEmpty()) {
								Logger.info("CloudProfileRequest",
										"getCloudProfileInfo returen avatar_url : "
												+ object.getString("avatar_url")
												+ ", avatar_timestamp : "
												+ object.getLong("avatar_timestamp")
												+ ", local last photo_updatetime : "
												+ ProfilePrefs.getInstance(
														context)
														.getPhotoLastUpdateTime());

								// if local last upload avatar timestamp
								// > server timestamp, upload local avatar
								if (object.getLong("avatar_timestamp") < ProfilePrefs
										.getInstance(context).getPhotoLastUpdateTime()) {
									// Uploads only when the server avatar timestamp is older than
									// the local photo time, so a zero server timestamp with a
									// positive local time also uploads. A newer server avatar is
									// ignored here.
									File iconFile = CloudLoginState
											.getIconFile(context);
									if (iconFile != null && iconFile.exists()) {
										AvatarSync.uploadAvatar(context,
												iconFile);
									}

								}
							}

							Logger.info("CloudProfileRequest",
									"getCloudProfileInfo returen updated_timestamp : "
											+ object.getLong("updated_timestamp")
											+ ", local last updated_timestamp : "
											+ ProfilePrefs.getInstance(context)
													.getMtime());
							// if local LastUploadTime > server cloud profile
							// timestamp, upload
							if (ProfilePrefs.getInstance(context).getMtime() > object
									.getLong("updated_timestamp")) {
								// Same rule as in the fetch path, but a newer server profile is
								// ignored.
								updateCloudProfileInfo(context, null);
							}
						} else {
							Logger.info("CloudProfileRequest",
									"checkCloudProfileInfo return " + result);
						}
						// Sent after both success and non-success replies. An exception jumps past
						// this line, so the handler gets no message in that case.
						handler.sendEmptyMessageDelayed(63491,
								5000); // profile_check_done
					} catch (NullPointerException e) {
						Logger.info("CloudProfileRequest", e.getMessage());

						e.printStackTrace();
					} catch (JSONException e) {
						Logger.info("CloudProfileRequest", e.getMessage());

						e.printStackTrace();
					}
				}
			}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),
					request);
		} else {
			Logger.info("CloudProfileRequest", "checkCloudProfileInfo return nothing");
			handler.sendEmptyMessage(63491);
		}
	}

	/**
	 * Logs long text in pieces of at most 3072 characters, and logs nothing for a null or empty
	 * tag or text. For example, 7000 characters log as 3072, 3072 and 856. Exactly 6144 characters
	 * gives two pieces, because the loop stops once 3072 remain and the last line logs them.
	 */
	public static void logChunked(String tag, String translated) {
		if (tag == null || tag.length() == 0 || translated == null
				|| translated.length() == 0) {
			return;
		}

		// Show the thing in pieces, to avoid truncation
		long LOG_CHUNK_SIZE = 3072;
		if (translated.length() <= LOG_CHUNK_SIZE) {
			Logger.info(tag, translated);
		} else {
			String remainTranslated = translated;
			while (remainTranslated.length() > LOG_CHUNK_SIZE) {
				String segment = remainTranslated.substring(0,
						(int) LOG_CHUNK_SIZE);
				remainTranslated = remainTranslated.substring((int) LOG_CHUNK_SIZE);
				Logger.info(tag, segment);
			}
			Logger.info(tag, remainTranslated);
		}
	}
}
