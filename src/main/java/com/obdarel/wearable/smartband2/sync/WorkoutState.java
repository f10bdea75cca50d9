/*
 * Turns a stream of workout state reports into millisecond save times and tracks time spent
 * suspended. Every constant carries its own mutable begin and save times, and two static counters
 * hold paused time, so all of this is process-wide state that load and save copy to and from one
 * SharedPreferences file. fromCode maps a raw state byte to a constant under one of three code
 * layouts. computeSaveTime must then be called in event order, because each state reads what the
 * beginning, suspend, resume and lap constants recorded earlier.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <P>
 * Workout state utilities
 * </P>
 *
 */
public enum WorkoutState {
    WORKOUT_NONE(0x00),
    WORKOUT_BEGINNING(0x01),
    WORKOUT_CONTINUE(0x02),
    WORKOUT_SUSPEND(0x03),
    WORKOUT_RESUME(0x04),
    WORKOUT_LAP(0x05),
    WORKOUT_FINISHED(0x06),
    WORKOUT_BEGINNING_RUN(0x07),
    WORKOUT_BEGINNING_WALK(0x08),
    WORKOUT_BEGINNING_CLIMB(0x09);
    private final int code;

    WorkoutState(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    /**
     * Mutable per constant, so each value persists across calls. beginTimeStamp records which
     * workout that constant's last event belonged to.
     */
    private long   beginTimeStamp;
    private long   saveTime;
    /**
     * pausedTime totals suspended time since the latest beginning, and newPausedTime holds only
     * the part since the latest lap. Both are static, so every constant's getters return the same
     * values.
     */
    private static AtomicLong pausedTime = new AtomicLong();

    private static AtomicLong newPausedTime = new AtomicLong();

    /**
     * Missing keys read as 0, and a null context leaves the in-memory values untouched.
     */
    public static void load(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(
                    WorkoutState.class.getName(), Context.MODE_PRIVATE);
            pausedTime.set(pref.getLong("pausedTime", 0));
            newPausedTime.set(pref.getLong("newPausedTime", 0));
            for (WorkoutState workoutState : WorkoutState.values()) {
                workoutState.beginTimeStamp = pref.getLong(workoutState.name() + "_beginTimeStamp", 0);
                workoutState.saveTime = pref.getLong(workoutState.name() + "_saveTime", 0);
            }
        }
    }

    public static void save(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(
                    WorkoutState.class.getName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("pausedTime", pausedTime.get());
            editor.putLong("newPausedTime", newPausedTime.get());
            for (WorkoutState workoutState : WorkoutState.values()) {
                editor.putLong(workoutState.name() + "_beginTimeStamp", workoutState.beginTimeStamp);
                editor.putLong(workoutState.name() + "_saveTime", workoutState.saveTime);
            }
            // commit writes synchronously before returning.
            editor.commit();
        }
    }

    public long getPausedTime() {
        return pausedTime.get();
    }

    public long getNewPausedTime() {
        return newPausedTime.get();

    }

    public long getBeginTimeStamp() {
        return beginTimeStamp;
    }

    /**
     * Beginning, resume, continue, finished and none use secondsLocal * 1000 + millisLocal as an
     * absolute time. Suspend and lap treat a secondsLocal below DateUtils.DAY_IN_MILLIS as an
     * offset added to an earlier save time. The result is also stored in this constant.
     */
    public long computeSaveTime(long secondsLocal, long millisLocal) {
        switch (this) {
            case WORKOUT_BEGINNING:
            case WORKOUT_BEGINNING_RUN:
            case WORKOUT_BEGINNING_WALK:
            case WORKOUT_BEGINNING_CLIMB:
                // For example, secondsLocal 1000 and millisLocal 250 give 1000250. The run, walk
                // and climb variants also copy this into WORKOUT_BEGINNING, the single reference
                // the other cases read, and zero both paused counters for the new workout.
                this.beginTimeStamp = secondsLocal * 1000L + millisLocal;
                this.saveTime = secondsLocal * 1000L + millisLocal;
                WORKOUT_BEGINNING.saveTime = this.saveTime;
                WORKOUT_BEGINNING.beginTimeStamp = this.beginTimeStamp;
                pausedTime.set(0);
                newPausedTime.set(0);
                break;
            case WORKOUT_RESUME:

                this.saveTime = secondsLocal * 1000L + millisLocal;
                // Only a suspension stamped with the current workout's begin counts. For example,
                // if SUSPEND saved 5000 and this resume is 8000, both counters grow by 3000.
                if (WORKOUT_SUSPEND.beginTimeStamp == WORKOUT_BEGINNING.beginTimeStamp
                        && WORKOUT_SUSPEND.beginTimeStamp >= WORKOUT_BEGINNING.beginTimeStamp) {
                    long timeDistance = this.saveTime - WORKOUT_SUSPEND.saveTime;
                    pausedTime.getAndAdd(timeDistance);
                    newPausedTime.getAndAdd(timeDistance);
                }
                // Once the current workout has a non-zero begin, a second resume without a new
                // suspend adds no more paused time.
                WORKOUT_SUSPEND.beginTimeStamp = 0;
                break;
            case WORKOUT_SUSPEND:
                if (secondsLocal < DateUtils.DAY_IN_MILLIS) {
                    boolean sameBegin = WORKOUT_RESUME.beginTimeStamp
                            == WORKOUT_BEGINNING.beginTimeStamp;
                    if (sameBegin) {
                        // For example, with BEGINNING saved at 1000000, secondsLocal 60 and 3000
                        // paused, this gives 1003060; when RESUME carries another begin the result
                        // is 1000060.
                        this.saveTime = WORKOUT_BEGINNING.saveTime + secondsLocal
                                + pausedTime.get();
                    } else {
                        this.saveTime = WORKOUT_BEGINNING.saveTime + secondsLocal;
                    }
                } else {
                    this.saveTime = secondsLocal * 1000L + millisLocal;
                }
                break;
            case WORKOUT_CONTINUE:
            case WORKOUT_FINISHED:
            case WORKOUT_NONE:
                this.saveTime = secondsLocal * 1000L + millisLocal;
                break;
            case WORKOUT_LAP:
                if (secondsLocal < DateUtils.DAY_IN_MILLIS) {
                    boolean sameBegin = WORKOUT_LAP.beginTimeStamp
                            == WORKOUT_BEGINNING.beginTimeStamp;
                    boolean resume = (WORKOUT_RESUME.beginTimeStamp
                            == WORKOUT_BEGINNING.beginTimeStamp)
                            && WORKOUT_RESUME.saveTime >= WORKOUT_LAP.saveTime;
                    // A lap chains from the previous lap when that lap belongs to this workout. It
                    // adds newPausedTime only when a resume of this workout saved at or after that
                    // lap; otherwise the offset counts from the beginning.
                    if (sameBegin && resume) {
                        this.saveTime = WORKOUT_LAP.saveTime + secondsLocal + newPausedTime.get();
                    } else if (sameBegin) {
                        this.saveTime = WORKOUT_LAP.saveTime + secondsLocal;
                    } else if (resume) {
                        this.saveTime = WORKOUT_BEGINNING.saveTime + secondsLocal
                                + newPausedTime.get();
                    } else {
                        this.saveTime = WORKOUT_BEGINNING.saveTime + secondsLocal;
                    }
                } else {
                    this.saveTime = secondsLocal * 1000L + millisLocal;
                }
                // Reset after every lap, so the next lap adds only pauses that followed this one.
                newPausedTime.set(0);
                break;
        }
        // Stamps this state with the current workout's begin, or with 0 if it was saved before
        // that begin. The sameBegin checks above compare these stamps to tell current events from
        // older ones.
        if (this.saveTime >= WORKOUT_BEGINNING.beginTimeStamp) {
            this.beginTimeStamp = WORKOUT_BEGINNING.beginTimeStamp;
        } else {
            this.beginTimeStamp = 0;
        }
        return this.saveTime;
    }

    /**
     * For type 0 (bytes 0x00 to 0x06) and for any type other than 0 and 1 (0x00 and 0x02 to 0x09),
     * the byte equals the returned constant's getCode. Type 1 renumbers them, so for example 0x05
     * is SUSPEND. Unlisted bytes return null.
     */
    public static WorkoutState fromCode(byte state,int type) {
        if (type == 0) {
            switch (state) {
                case 0x00:
                    return WORKOUT_NONE;
                case 0x01:
                    return WORKOUT_BEGINNING;
                case 0x02:
                    return WORKOUT_CONTINUE;
                case 0x03:
                    return WORKOUT_SUSPEND;
                case 0x04:
                    return WORKOUT_RESUME;
                case 0x05:
                    return WORKOUT_LAP;
                case 0x06:
                    return WORKOUT_FINISHED;
            }
        } else if (type == 1) {
            switch (state) {
                case 0x00:
                    return WORKOUT_NONE;
                case 0x01:
                    return WORKOUT_BEGINNING_RUN;
                case 0x02:
                    return WORKOUT_BEGINNING_WALK;
                case 0x03:
                    return WORKOUT_BEGINNING_CLIMB;
                case 0x04:
                    return WORKOUT_CONTINUE;
                case 0x05:
                    return WORKOUT_SUSPEND;
                case 0x06:
                    return WORKOUT_RESUME;
                case 0x07:
                    return WORKOUT_LAP;
                case 0x08:
                    return WORKOUT_FINISHED;
            }
        } else {
            switch (state) {
                case 0x00:
                    return WORKOUT_NONE;
                case 0x02:
                    return WORKOUT_CONTINUE;
                case 0x03:
                    return WORKOUT_SUSPEND;
                case 0x04:
                    return WORKOUT_RESUME;
                case 0x05:
                    return WORKOUT_LAP;
                case 0x06:
                    return WORKOUT_FINISHED;
                case 0x07:
                    return WORKOUT_BEGINNING_RUN;
                case 0x08:
                    return WORKOUT_BEGINNING_WALK;
                case 0x09:
                    return WORKOUT_BEGINNING_CLIMB;
            }

        }
        return null;
    }
}
