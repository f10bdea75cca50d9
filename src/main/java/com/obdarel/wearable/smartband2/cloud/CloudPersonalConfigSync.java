/*
 * Keeps the band's personal settings in step with a cloud service in both directions. For upload,
 * sendPersonalConfigToCloud takes a snapshot through PersonalConfigBuilder,
 * buildPersonalConfigJson wraps it in a "map" object, and uploadPersonalConfig POSTs it with auth
 * headers; the reply is only logged. For download, checkCloudPersonalConfig GETs the stored config
 * and, on code "200", passes it to parsePersonalConfigResult. That method writes each key that is
 * present into WearableSettings, PhonePersonalState or BlockTimeStore. The caller's Handler then
 * gets one completion message, whichever way the request ends. The builder and the parser share
 * key spellings such as "calender", "sedentaryEndTIme" and "mClimbing", so renaming a key on one
 * side alone breaks the round trip.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.os.Handler;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.blocking.BlockTimeStore;
import com.obdarel.wearable.smartband2.cloud.personal.PersonalConfigBuilder;
import com.obdarel.wearable.smartband2.cloud.personal.PersonalConfigData;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and each call builds its own request and task.
 */
public class CloudPersonalConfigSync {
    /**
     * Tag passed to every Logger call in this class, so all the log lines of both sync directions
     * can be filtered together.
     */
    public static String TAG = "CloudPersonalConfigRequest";

    /**
     * Fire-and-forget upload: it returns before the network call finishes, and the caller gets no
     * result or callback.
     */
    public static void uploadPersonalConfig(Context context, PersonalConfigData personalInfo) {
        // The request is built before the null check, so a null snapshot still creates a request
        // object, but that request is never sent.
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/personal/config/upload");
        if (null == personalInfo) {
            Logger.info(TAG, "insertCloudPersonalConfigsInfo return nothing");
            return;
        }

        // The whole snapshot becomes the request body at once; fields left unset in
        // PersonalConfigData still go out with whatever their getters return.
        JsonMap json = buildPersonalConfigJson(context, personalInfo);
        Logger.info(TAG, "insertCloudPersonalConfigsInfo json " + json);
        request.setRequestBody(json.toString());
        request.addAuthHeaders();
        // The anonymous task forwards onPostExecute to deliverResult, so the reply is handled
        // wherever the task's own class runs onPostExecute.
        new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            @Override
            protected void deliverResult(String result) {
                Logger.info(TAG, "insertCloudPersonalConfigsInfo result " + result);
                String code;
                try {
                    // The code and status fields are read from the request object, not from the
                    // result string. A missing field shows up here as a NullPointerException,
                    // which the catch below only prints.
                    code = request.getJsonString("code");
                    if (code.equals("200")) {
                        Logger.info(TAG, "insertCloudPersonalConfigsInfo RESULT_CODE_200 ");
                    } else {
                        String status = request.getJsonString("status");
                        if (status.equals("fail")) {
                            return;
                        }
                    }
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                }
            }
        }.execute(request);
    }

    /**
     * Builds a two-level object whose only top-level entry is "map"; the context parameter is not
     * used. For example, a snapshot with blockModeStartTime null leaves that key out, while
     * sedentaryStartTime is always written.
     */
    private static JsonMap buildPersonalConfigJson(Context context, PersonalConfigData personalInfo) {
        JsonMap json = new JsonMap();
        JsonMap map = new JsonMap();

        map.put("incomingCall", personalInfo.getIncomingCall());
        map.put("Alarm", personalInfo.getAlarm());
        map.put("antiLoss", personalInfo.getAntiLoss());
        map.put("antiLossOptionValue", personalInfo.antiLossOptionValue);
        map.put("blockMode", personalInfo.getBlockMode());
        // Only the block-mode times may be absent from the payload. The parser skips absent keys,
        // so a later pull leaves the BlockTimeStore times as they were.
        if (null != personalInfo.getBlockModeStartTime()) {
            map.put("blockModeStartTime", personalInfo.getBlockModeStartTime());
        }
        if (null != personalInfo.getBlockModeEndTime()) {
            map.put("blockModeEndTime", personalInfo.getBlockModeEndTime());
        }
        map.put("sedentary", personalInfo.getSedentary());
        map.put("sedentaryStartTime", personalInfo.getSedentaryStartTime());
        map.put("sedentaryEndTIme", personalInfo.getSedentaryEndTime());
        map.put("nfc", personalInfo.getNfc());
        map.put("calender", personalInfo.getCalendar());
        map.put("notification", personalInfo.getNotification());
        map.put("syncData", personalInfo.getSyncData());
        map.put("syncDataWifiOnly", personalInfo.getSyncDataWifiOnly());
        map.put("watchScreenWakeUp", personalInfo.getWatchScreenWakeUp());
        map.put("temperatureUnit", personalInfo.getTemperatureUnit());
        map.put("flipToMute", personalInfo.getFlipToMute());
        map.put("flipToMuteCalls", personalInfo.getFlipToMuteCalls());
        map.put("flipToMuteCalender", personalInfo.getFlipToMuteCalendar());
        map.put("dailyGoalReminder", personalInfo.getDailyGoalReminder());
        map.put("comunicationNotifyOnWatch", personalInfo.getComunicationNotifyOnWatch());
        map.put("comunicationIncomingCalls", personalInfo.getComunicationIncomingCalls());
        // The reserved communication field goes out under "mClimbing", the key the parser reads
        // back into setComunicationReserved and setClimbingEnable.
        map.put("mClimbing", personalInfo.getComunicationReserved());
        // The third argument is passed as true; its meaning lies in JsonMap's put overload.
        json.put("map", map, true);

        return json;
    }

    /**
     * Convenience entry point that builds a snapshot from the current settings and uploads it. If
     * the builder returns null, uploadPersonalConfig logs the fact and sends nothing.
     */
    public static void sendPersonalConfigToCloud(Context context){
        Logger.info(TAG, "sendPersonalConfigInfoToTcloud");
        PersonalConfigData cpi = PersonalConfigBuilder.buildPersonalConfig(context);
        CloudPersonalConfigSync.uploadPersonalConfig(context, cpi);
    }

    /**
     * The handler may be null. When it is not, it gets exactly one empty message with what 61609
     * after every outcome: success, a non-200 code, a NullPointerException or any other exception.
     */
    public static void checkCloudPersonalConfig(final Handler handler, final Context context) {
        Logger.info(TAG, "....checkCloudPersonalConfigInfo Start....");
        // The GET carries no body; the account is identified only through the auth headers.
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/v1/personal/config/pull");
        request.addAuthHeaders();
        // Unlike the upload, this task runs on PooledHttpRequestTask's shared executor pool.
        new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            @Override
            protected void deliverResult(String result) {
                Logger.info(TAG, "checkCloudPersonalConfigInfo result " + result);
                try {
                    // A null code throws a NullPointerException here, and the first catch handles
                    // it. The code is checked again inside parsePersonalConfigResult.
                    if (request.getJsonString("code").equals("200")) {
                        parsePersonalConfigResult(request, result, context);
                        if (null != handler) {
                            // 61609: pull finished, sent on success and on every failure path
                            handler.sendEmptyMessage(61609);
                        }
                    } else if (null != handler) {
                        Logger.info(TAG, "send msg complete");
                        handler.sendEmptyMessage(61609);
                    }
                } catch (NullPointerException e1) {
                    if (null != handler) {
                        Logger.info(TAG, "send msg complete");
                        handler.sendEmptyMessage(61609);
                    }
                    e1.printStackTrace();
                } catch (Exception e) {
                    if (null != handler) {
                        handler.sendEmptyMessage(61609);
                    }
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

    /**
     * Returns the parsed snapshot only when the code is "200" and parsing gets to the end. It
     * returns null for any other code, a missing "data" object, or a value that cannot be read as
     * the expected type. Settings applied before such a failure stay applied, because each key is
     * written to storage as soon as it is read.
     */
    private static PersonalConfigData parsePersonalConfigResult(CloudRequest request, String result, Context context) {
        String code;
        PersonalConfigData personalInfo;
        Logger.info(TAG, "....dealWithPersonalJsonResult Start....");
        // Band-side settings go to WearableSettings and phone-side options to PhonePersonalState.
        // The block-mode fields go to BlockTimeStore further down.
        WearableSettings mSettings = WearableSettings.getInstance(context);
        PhonePersonalState mAppSettings = new PhonePersonalState(context);
        try {
            code = request.getJsonString("code");
            if (code.equals("200")) {
                // The payload is read from the "data" object of the result string. getJSONObject
                // throws a JSONException if "data" is missing, which ends up in the return-null
                // path.
                JSONObject json = new JSONObject(result);
                JSONObject jsonObject = json.getJSONObject("data");
                personalInfo = new PersonalConfigData();
                if (jsonObject.has("incomingCall")) {
                    personalInfo.setIncomingCall(jsonObject.getInt("incomingCall"));
                    Logger.debug(TAG, "incomingCall " + jsonObject.getInt("incomingCall"));
                    // Every flag field uses the same rule: only a positive value means enabled. So
                    // 1 gives true, while 0 and negative values give false.
                    boolean ret = jsonObject.getInt("incomingCall") > 0 ? true : false;
                    Logger.debug(TAG, "incomingCall ret = " + ret);
                    mSettings.setCallingAlarmSwitcher(ret);
                }

                if (jsonObject.has("Alarm")) {
                    personalInfo.setAlarm(jsonObject.getInt("Alarm"));
                    Logger.debug(TAG, "Alarm " + jsonObject.getInt("Alarm"));
                    boolean ret = jsonObject.getInt("Alarm") > 0 ? true : false;
                    Logger.debug(TAG, "Alarm ret = " + ret);
                    mSettings.setAlarmEnabled(ret);
                }

                // Anti-loss is applied only when both keys are present. If either one is missing,
                // both keys are skipped and the stored anti-loss setting is left alone.
                if (jsonObject.has("antiLoss")&&jsonObject.has("antiLossOptionValue")) {
                    boolean ret = false;
                    if(jsonObject.has("antiLoss")){
                        personalInfo.setAntiLoss(jsonObject.getInt("antiLoss"));
                        Logger.debug(TAG, "antiLoss " + jsonObject.getInt("antiLoss"));
                        ret = jsonObject.getInt("antiLoss") > 0 ? true : false;
                        Logger.debug(TAG, "antiLoss ret = " + ret);
                    }
                    // The default of 9 is used for an option value outside 0 to 2. For example, 5
                    // gives 9, the same as option 1.
                    int antiLossValue = 9;
                    if(jsonObject.has("antiLossOptionValue")){
                        personalInfo.setAntiLossOptionValue(jsonObject.getInt("antiLossOptionValue"));
                        // Option values map to stored levels as 0 to 0, 1 to 9 and 2 to 18.
                        switch (jsonObject.getInt("antiLossOptionValue")) {
                            case 0:
                                antiLossValue = 0;
                                break;
                            case 1:
                                antiLossValue = 9;
                                break;
                            case 2:
                                antiLossValue = 18;
                                break;
                            default:
                                antiLossValue = 9;
                                break;
                        }
                    }
                    // Watch type 1 stores only the on/off flag. Type 2 stores a packed int, and
                    // any other type stores nothing.
                    if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                        mSettings.setAntiLossReminder(ret);
                    }else if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                        // Packs the flag into byte 0 and the level into byte 1, little-endian,
                        // with bytes 2 and 3 set to zero. For example, enabled with option 2 gives
                        // bytes 1, 18, 0, 0, which is 1 + 18*256 = 4609. The absolute puts leave
                        // the position at 0, so getInt reads from the start.
                        ByteBuffer antiLossBytes = ByteBuffer.allocate(4);
                        antiLossBytes.order(ByteOrder.LITTLE_ENDIAN);
                        antiLossBytes.put((byte)(0), (ret)?(byte)(1):(byte)(0));
                        antiLossBytes.put((byte)(1), (byte)(antiLossValue));
                        mSettings.setAntiLossValue(antiLossBytes.getInt());
                    }
                }

                // Only the enabled flag is set here; the start and end times are applied
                // separately so that each can be absent on its own.
                if (jsonObject.has("blockMode")) {
                    personalInfo.setBlockMode(jsonObject.getInt("blockMode"));
                    Logger.debug(TAG, "blockMode " + jsonObject.getInt("blockMode"));
                    boolean ret = jsonObject.getInt("blockMode") > 0 ? true : false;
                    Logger.debug(TAG, "blockMode ret = " + ret);
                    BlockTimeStore.getInstance(context).setEnabled(ret);
                }

                if (jsonObject.has("blockModeStartTime")) {
                    Logger.debug(TAG, "blockModeStartTime " + jsonObject.getString("blockModeStartTime"));
                    personalInfo.setBlockModeStartTime(jsonObject.getString("blockModeStartTime"));
                    // The second argument picks the slot: 0 for the start time and 1 for the end
                    // time. The time string is passed on unchanged.
                    BlockTimeStore.getInstance(context).setTime(jsonObject.getString("blockModeStartTime"), 0);
                }

                if (jsonObject.has("blockModeEndTime")) {
                    Logger.debug(TAG, "blockModeEndTime " + jsonObject.getString("blockModeEndTime"));
                    personalInfo.setBlockModeEndTime(jsonObject.getString("blockModeEndTime"));
                    BlockTimeStore.getInstance(context).setTime(jsonObject.getString("blockModeEndTime"), 1);
                }

                // The on/off flag depends on watch type as it does for anti-loss. For type 2 it is
                // merged into a packed value instead of being stored on its own.
                if (jsonObject.has("sedentary")) {
                    personalInfo.setSedentary(jsonObject.getInt("sedentary"));
                    Logger.debug(TAG, "sedentary " + jsonObject.getInt("sedentary"));
                    boolean ret = jsonObject.getInt("sedentary") > 0 ? true : false;
                    Logger.debug(TAG, "sedentary ret = " + ret);
                    if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                        mSettings.setSedentaryReminder(ret);
                    }else if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                        // Extracts byte 1 of the stored inactivity value, so that only the flag in
                        // byte 0 changes. For example, a stored 7680 (bytes 0, 30, 0, 0) becomes
                        // 7681 when enabled and stays 7680 when disabled. Bytes 2 and 3 of the new
                        // value are always zero.
                        byte byteTime = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mSettings.getInactivityReminderValue()).get(1);
                        ByteBuffer sedentary = ByteBuffer.allocate(4);
                        sedentary.order(ByteOrder.LITTLE_ENDIAN);
                        sedentary.put((byte)(0), (ret)?(byte)(1):(byte)(0));
                        sedentary.put((byte)(1), byteTime);
                        mSettings.setInactivityReminderValue(sedentary.getInt());
                    }
                }

                // Start and end are plain ints that go to the same setter,
                // setInactivityReminderTime.
                if (jsonObject.has("sedentaryStartTime")) {
                    personalInfo.setSedentaryStartTime(jsonObject.getInt("sedentaryStartTime"));
                    mSettings.setInactivityReminderTime(jsonObject.getInt("sedentaryStartTime"));
                }

                if (jsonObject.has("sedentaryEndTIme")) {
                    personalInfo.setSedentaryEndTime(jsonObject.getInt("sedentaryEndTIme"));
                    mSettings.setInactivityReminderTime(jsonObject.getInt("sedentaryEndTIme"));
                }

                if (jsonObject.has("nfc")) {
                    personalInfo.setNfc(jsonObject.getInt("nfc"));
                    Logger.debug(TAG, "nfc " + jsonObject.getInt("nfc"));
                    boolean ret = jsonObject.getInt("nfc") > 0 ? true : false;
                    Logger.debug(TAG, "nfc ret = " + ret);
                    mSettings.setNfcControl(ret);
                }

                if (jsonObject.has("calender")) {
                    personalInfo.setCalendar(jsonObject.getInt("calender"));
                    Logger.debug(TAG, "calender " + jsonObject.getInt("calender"));
                    boolean ret = jsonObject.getInt("calender") > 0 ? true : false;
                    Logger.debug(TAG, "calender ret = " + ret);
                    mSettings.setCalendarReminder(ret);
                }

                if (jsonObject.has("notification")) {
                    personalInfo.setNotification(jsonObject.getInt("notification"));
                    Logger.debug(TAG, "notification " + jsonObject.getInt("notification"));
                    boolean ret = jsonObject.getInt("notification") > 0 ? true : false;
                    Logger.debug(TAG, "notification ret = " + ret);
                    mSettings.setNotifyState(ret);
                }

                if (jsonObject.has("syncData")) {
                    personalInfo.setSyncData(jsonObject.getInt("syncData"));
                    Logger.debug(TAG, "syncData " + jsonObject.getInt("syncData"));
                    boolean ret = jsonObject.getInt("syncData") > 0 ? true : false;
                    Logger.debug(TAG, "syncData ret = " + ret);
                    // The two sync options are phone-side state and are stored in
                    // PhonePersonalState rather than WearableSettings.
                    mAppSettings.setPhoneOptionOne(ret);
                }

                if (jsonObject.has("syncDataWifiOnly")) {
                    personalInfo.setSyncDataWifiOnly(jsonObject.getInt("syncDataWifiOnly"));
                    Logger.debug(TAG, "syncDataWifiOnly " + jsonObject.getInt("syncDataWifiOnly"));
                    boolean ret = jsonObject.getInt("syncDataWifiOnly") > 0 ? true : false;
                    Logger.debug(TAG, "syncDataWifiOnly ret = " + ret);
                    mAppSettings.setPhoneOptionTwo(ret);
                }

                if (jsonObject.has("watchScreenWakeUp")) {
                    personalInfo.setWatchScreenWakeUp(jsonObject.getInt("watchScreenWakeUp"));
                    Logger.debug(TAG, "watchScreenWakeUp " + jsonObject.getInt("watchScreenWakeUp"));
                    boolean ret = jsonObject.getInt("watchScreenWakeUp") > 0 ? true : false;
                    Logger.debug(TAG, "watchScreenWakeUp ret = " + ret);
                    // Uses the same byte-0 flag and byte-1 keep pattern as the sedentary value.
                    // Only the wake-up flag changes, and whatever was in byte 1 of the stored
                    // sensitivity is carried over.
                    byte byteValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mSettings.getActivateSwitchSensitivity()).get(1);
                    ByteBuffer sensitivityBytes = ByteBuffer.allocate(4);
                    sensitivityBytes.order(ByteOrder.LITTLE_ENDIAN);
                    sensitivityBytes.put((byte)(0), (ret)?(byte)(1):(byte)(0));
                    sensitivityBytes.put((byte)(1), byteValue);
                    mSettings.setActivateSwitchSensitivity(sensitivityBytes.getInt());

                    // The backlight timeout is checked only when a screen-wake-up key arrives.
                    int timeOutSeconds = mSettings.getBacklightTimeOut();
                    Logger.debug(TAG, "timeOutSeconds = " + timeOutSeconds);
                    // A timeout of zero, or a positive one that is not a multiple of 5, is reset
                    // to 15. For example, 12 becomes 15 while 20 is kept. A negative value fails
                    // both tests and is also kept.
                    if (timeOutSeconds == 0 || (timeOutSeconds > 0 && (timeOutSeconds % 5!= 0))) {
                        mSettings.setBacklightTimeOut(15);
                    }
                }

                // The unit is stored as the raw int from the cloud, with no positive-means-enabled
                // conversion.
                if (jsonObject.has("temperatureUnit")) {
                    personalInfo.setTemperatureUnit(jsonObject.getInt("temperatureUnit"));
                    mSettings.setTemperature(jsonObject.getInt("temperatureUnit"));
                }

                if (jsonObject.has("flipToMute")) {
                    personalInfo.setFlipToMute(jsonObject.getInt("flipToMute"));
                    Logger.debug(TAG, "flipToMute " + jsonObject.getInt("flipToMute"));
                    boolean ret = jsonObject.getInt("flipToMute") > 0 ? true : false;
                    Logger.debug(TAG, "flipToMute ret = " + ret);
                    mSettings.setMuteOnWatch(ret);
                }

                if (jsonObject.has("flipToMuteCalls")) {
                    personalInfo.setFlipToMuteCalls(jsonObject.getInt("flipToMuteCalls"));
                    Logger.debug(TAG, "flipToMuteCalls " + jsonObject.getInt("flipToMuteCalls"));
                    boolean ret = jsonObject.getInt("flipToMuteCalls") > 0 ? true : false;
                    Logger.debug(TAG, "flipToMuteCalls ret = " + ret);
                    mSettings.setMuteOnWatch(ret);
                }

                if (jsonObject.has("flipToMuteCalender")) {
                    personalInfo.setFlipToMuteCalendar(jsonObject.getInt("flipToMuteCalender"));
                    Logger.debug(TAG, "flipToMuteCalender " + jsonObject.getInt("flipToMuteCalender"));
                    boolean ret = jsonObject.getInt("flipToMuteCalender") > 0 ? true : false;
                    Logger.debug(TAG, "flipToMuteCalender ret = " + ret);
                    mSettings.setCalendarMuteOnWatch(ret);
                }

                if (jsonObject.has("dailyGoalReminder")) {
                    personalInfo.setDailyGoalReminder(jsonObject.getInt("dailyGoalReminder"));
                    Logger.debug(TAG, "dailyGoalReminder " + jsonObject.getInt("dailyGoalReminder"));
                    boolean ret = jsonObject.getInt("dailyGoalReminder") > 0 ? true : false;
                    Logger.debug(TAG, "dailyGoalReminder ret = " + ret);
                    mSettings.setDailyGoalReminder(ret);
                }

                if (jsonObject.has("comunicationNotifyOnWatch")) {
                    personalInfo.setComunicationNotifyOnWatch(jsonObject.getInt("comunicationNotifyOnWatch"));
                    Logger.debug(TAG, "comunicationNotifyOnWatch " + jsonObject.getInt("comunicationNotifyOnWatch"));
                    boolean ret = jsonObject.getInt("comunicationNotifyOnWatch") > 0 ? true : false;
                    Logger.debug(TAG, "comunicationNotifyOnWatch ret = " + ret);
                    mSettings.setNotifyOnWatch(ret);
                }

                if (jsonObject.has("comunicationIncomingCalls")) {
                    personalInfo.setComunicationIncomingCalls(jsonObject.getInt("comunicationIncomingCalls"));
                    Logger.debug(TAG, "comunicationIncomingCalls " + jsonObject.getInt("comunicationIncomingCalls"));
                    boolean ret = jsonObject.getInt("comunicationIncomingCalls") > 0 ? true : false;
                    Logger.debug(TAG, "comunicationIncomingCalls ret = " + ret);
                    mSettings.setCallingAlarmWatchSwitcher(ret);
                }

                // This key and "comunicationNotifyFromVIPS" are only copied into the returned
                // snapshot and logged; no setting is changed for them.
                if (jsonObject.has("comunicationMsessages")) {
                    personalInfo.setComunicationMessages(jsonObject.getInt("comunicationMsessages"));
                    Logger.debug(TAG, "comunicationMsessages " + jsonObject.getInt("comunicationMsessages"));
                    boolean ret = jsonObject.getInt("comunicationMsessages") > 0 ? true : false;
                    Logger.debug(TAG, "comunicationMsessages ret = " + ret);
                }

                if (jsonObject.has("comunicationNotifyFromVIPS")) {
                    personalInfo.setComunicationNotifyFromVIPs(jsonObject.getInt("comunicationNotifyFromVIPS"));
                    Logger.debug(TAG, "comunicationNotifyFromVIPS " + jsonObject.getInt("comunicationNotifyFromVIPS"));
                    boolean ret = jsonObject.getInt("comunicationNotifyFromVIPS") > 0 ? true : false;
                    Logger.debug(TAG, "comunicationNotifyFromVIPS ret = " + ret);
                }

                // The "mClimbing" key fills both the reserved communication field of the snapshot
                // and the climbing-enable setting.
                if (jsonObject.has("mClimbing")) {
                    personalInfo.setComunicationReserved(jsonObject.getInt("mClimbing"));
                    Logger.debug(TAG, "mClimbing " + jsonObject.getInt("mClimbing"));
                    boolean ret = jsonObject.getInt("mClimbing") > 0 ? true : false;
                    Logger.debug(TAG, "mClimbing ret = " + ret);
                    mSettings.setClimbingEnable(ret);
                }

                // The return is reached only on the code "200" path. Any other code falls through
                // to the final return null without touching any setting.
                return personalInfo;
            }
        } catch (NullPointerException e) {
            Logger.info(TAG, e.getMessage());
            e.printStackTrace();
        } catch (JSONException e2) {
            Logger.info(TAG, e2.toString());
            e2.printStackTrace();
        }
        // Returned for a non-200 code and for both caught exception types. Any other runtime
        // exception propagates to deliverResult's general catch.
        return null;
    }

}
