/*
 * Lists the activity kinds a band sync can report and converts between them and raw device bytes,
 * enum names, localized display strings, unit labels and chart colours. Each constant carries an
 * enabled flag, an exercise flag and an integer code. fromName and fromLocalizedName look only at
 * enabled constants. fromByte uses its own byte table, which is separate from getCode.
 * getNameResId supplies the strings that fromLocalizedName compares against. getColor and
 * getUnitNameResId both take the same small integer data-type selector, while getColor also
 * depends on the constant it is called on.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.profile.UnitSystem;

public enum ActivityType {
    WALK(true, true, 0),
    RUN(true, true, 1),
    SIT(true, false, 2),
    CYCLE(true, false, 3),
    DRIVE(true, false, 4),
    SWIM(true, false, 5),
    STAND(true, false, 6),
    CLIMB_UP(true, false, 7),
    CLIMB_DOWN(true, false, 8),
    IN_VEHICLE(true, false, 9),
    ON_FOOT(true, false, 10),
    TITLING(true, false, 11),
    CLIMBING(true, true, 12),
    CLIMBING_WALK(true, true, 13),
    /**
     * Codes are not contiguous: no constant carries code 14, and the last two jump to 99 and 100.
     */
    CLIMBING_RUN(true, true, 15),
    NOT_YET_DEFINED(true, false, 99),
    UNKNOWN(true, false, 100);


    /**
     * Every constant passes true for enabled, so the enabled checks in fromName and
     * fromLocalizedName exclude nothing at present. The field initializers are always replaced by
     * the constructor arguments.
     */
    boolean enabled = true;
    /**
     * True for exactly five constants: WALK, RUN, CLIMBING, CLIMBING_WALK and CLIMBING_RUN.
     */
    boolean exercise = true;
    /**
     * Returned by getCode and independent of the fromByte table; for example, fromByte((byte) 2)
     * gives RUN, whose code is 1.
     */
    private int code = 0;

    ActivityType(boolean enabled, boolean exercise, int code) {
        this.enabled = enabled;
        this.code = code;
        this.exercise = exercise;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExercise() {
        return exercise;
    }

    /**
     * Only RUN, CYCLE, DRIVE, STAND, SIT and WALK get their own label. Every other constant,
     * including SWIM and the climbing kinds, falls to the shared unknown string.
     */
    public int getNameResId() {
        int id = R.string.string_recent_unknown;

        switch (this) {
            case RUN:
                id = R.string.string_recent_runing;
                break;
            case CYCLE:
                id = R.string.string_action_name_cycle;
                break;
            case DRIVE:
                id = R.string.string_action_name_drive;
                break;
            case STAND:
                id = R.string.string_action_name_stand;
                break;
            case SIT:
                id = R.string.string_recent_sitting;
                break;
            case WALK:
                id = R.string.string_recent_walking;
                break;
            default:
                id = R.string.string_recent_unknown;
                break;
        }
        return id;
    }

    /**
     * Upper-cases the input with Locale.ROOT so the result does not depend on the device locale,
     * then requires an exact match with the enum name. Returns null when nothing matches, unlike
     * fromLocalizedName. A null name throws NullPointerException.
     */
    public static ActivityType fromName(String name) {
        for (ActivityType v : values()) {
            if (v.enabled == true && v.name().equals(name.toUpperCase(Locale.ROOT)))
                return v;
        }
        return null;
    }

    /**
     * Accepts either the enum name in any case or the text of the constant's localized label.
     * Constants are tried in declaration order, and the first hit wins, so when several constants
     * share the unknown label, the earliest of them is returned. Falls back to UNKNOWN rather than
     * null.
     */
    public static ActivityType fromLocalizedName(Context context, String name) {
        for (ActivityType v : values()) {
            if (v.enabled == true && (v.name().equalsIgnoreCase(name) || context.getString(v.getNameResId()).equalsIgnoreCase(name)))
                return v;
        }
        return UNKNOWN;
    }

    /**
     * Bytes 13 to 16 all collapse to CLIMBING. Bytes 0, 12 and anything outside 0 to 17 give
     * UNKNOWN, including negative values, because byte is signed. DRIVE, CLIMBING_WALK and
     * CLIMBING_RUN are never produced here.
     */
    public static ActivityType fromByte(byte b) {
        ActivityType typeOfActivity = UNKNOWN;
        switch (b) {
            case 0:
                typeOfActivity = UNKNOWN;
                break;
            case 1:
                typeOfActivity = WALK;
                break;
            case 2:
                typeOfActivity = RUN;
                break;
            case 3:
                typeOfActivity = STAND;
                break;
            case 4:
                typeOfActivity = SIT;
                break;
            case 5:
                typeOfActivity = SWIM;
                break;
            case 6:
                typeOfActivity = CYCLE;
                break;
            case 7:
                typeOfActivity = CLIMB_UP;
                break;
            case 8:
                typeOfActivity = CLIMB_DOWN;
                break;
            case 9:
                typeOfActivity = IN_VEHICLE;
                break;
            case 10:
                typeOfActivity = ON_FOOT;
                break;
            case 11:
                typeOfActivity = TITLING;
                break;
            case 12:
                typeOfActivity = UNKNOWN;
                break;
            case 13:
                typeOfActivity = CLIMBING;
                break;
            case 14:
                typeOfActivity = CLIMBING;
                break;
            case 15:
                typeOfActivity = CLIMBING;
                break;
            case 16:
                typeOfActivity = CLIMBING;
                break;
            case 17:
                typeOfActivity = NOT_YET_DEFINED;
                break;
            default:
                typeOfActivity = UNKNOWN;
                break;
        }
        return typeOfActivity;

    }

    /**
     * Picks a unit label from the data-type selector: 4 gives kcal, 5 gives steps, 1 gives
     * minutes, and 3 gives a length label chosen by unit system. Types 2 and 6 keep the hour-time
     * default, and every other value returns 0, meaning no resource. For example, type 3 with
     * UnitSystem.british yields british_length_units.
     */
    public static int getUnitNameResId(int type, UnitSystem unitSystem) {
        int id = R.string.string_unit_hour_time;
        if (type == 4) {
            id = R.string.string_unit_calories_kcal;
        } else if (type == 3) {
            id = unitSystem == UnitSystem.british ? R.string.british_length_units : R.string.length_units;
        } else if (type == 5) {
            id = R.string.steps;
        } else if (type == 1) {
            id = R.string.string_unit_duration_time_minutes;
        } else if (type != 2 && type != 6) {
            // no unit for other data types
            id = 0;
        }
        return id;
    }

    /**
     * Starts from opaque grey (96, 96, 96), which every constant keeps for a data type outside 1
     * to 6. Types 1 and 6 share one branch, so type 6 gets the same colour as type 1. SIT and the
     * default branch produce identical colours. WALK differs from them only for types 3 and 1/6.
     */
    public int getColor(int type) {
        int color = Color.argb(255, 96, 96, 96);
        switch (this) {
            case RUN:
                if (type == 2) {
                    color = Color.argb(255, 109, 222, 251);
                } else if (type == 4) {

                    color = Color.argb(255, 247, 176, 176);

                } else if (type == 3) {

                    color = Color.argb(255, 91, 220, 125);

                } else if (type == 1 || type == 6) {

                    color = Color.argb(255, 255, 182, 88);

                } else if (type == 5) {
                    color = Color.argb(255, 119, 226, 255);
                } else if (type == 6) {
                    color = Color.argb(255, 38, 199, 237);
                }
                break;
            case SIT:
                if (type == 2) {
                    color = Color.argb(255, 38, 126, 237);
                } else if (type == 4) {

                    color = Color.argb(255, 238, 104, 108);

                } else if (type == 3) {

                    color = Color.argb(255, 138, 189, 70);

                } else if (type == 1 || type == 6) {

                    color = Color.argb(255, 248, 94, 26);

                } else if (type == 5) {
                    color = Color.argb(255, 35, 187, 232);
                } else if (type == 6) {
                    color = Color.argb(255, 38, 199, 237);
                }
                break;
            case WALK:
                if (type == 2) {
                    color = Color.argb(255, 38, 126, 237);
                } else if (type == 4) {

                    color = Color.argb(255, 238, 104, 108);

                } else if (type == 3) {

                    color = Color.argb(255, 70, 189, 101);

                } else if (type == 1 || type == 6) {

                    color = Color.argb(255, 248, 151, 26);

                } else if (type == 5) {
                    color = Color.argb(255, 35, 187, 232);
                } else if (type == 6) {
                    color = Color.argb(255, 38, 199, 237);
                }
                break;
            // The three climbing constants share one palette, which is lighter than RUN's for
            // types 1, 3, 4 and 6.
            case CLIMBING:
            case CLIMBING_RUN:
            case CLIMBING_WALK:
                if (type == 2) {
                    color = Color.argb(255, 38, 126, 237);
                } else if (type == 4) {

                    color = Color.argb(255, 252, 213, 206);

                } else if (type == 3) {

                    color = Color.argb(255, 132, 236, 160);

                } else if (type == 1 || type == 6) {

                    color = Color.argb(255, 252, 207, 149);

                } else if (type == 5) {
                    color = Color.argb(255, 170, 231, 248);
                } else if (type == 6) {
                    color = Color.argb(255, 38, 199, 237);
                }
                break;
            default:
                if (type == 2) {
                    color = Color.argb(255, 38, 126, 237);
                } else if (type == 4) {

                    color = Color.argb(255, 238, 104, 108);

                } else if (type == 3) {

                    color = Color.argb(255, 138, 189, 70);

                } else if (type == 1 || type == 6) {

                    color = Color.argb(255, 248, 94, 26);

                } else if (type == 5) {
                    color = Color.argb(255, 35, 187, 232);
                } else if (type == 6) {
                    color = Color.argb(255, 38, 199, 237);
                }
                break;
        }


        return color;
    }


    public int getCode() {
        return code;
    }
}
