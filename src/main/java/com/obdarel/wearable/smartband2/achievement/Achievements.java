/*
 * Defines the medal catalogue: each Medal constant carries a numeric code and maps, through switch
 * statements, to its id string, large and small images, progress bar drawable, name and detail
 * strings and a required count. Callers either look a medal up by ordinal through Medal.values()
 * or use its code, so both the order of the constants and their codes matter. ACH_NONE has code 0
 * and falls to the default branch of every getter, which returns an empty string or 0.
 */
package com.obdarel.wearable.smartband2.achievement;

import com.obdarel.wearable.smartband2.R;

/**
 * Only a holder for the nested Medal enum; it has no state of its own.
 */
public class Achievements {
    
    /**
     * Ordinals and codes differ: DAY_1 has ordinal 1 but code 31, and each later constant adds one
     * to both, so code equals ordinal plus 30 for every constant except ACH_NONE. Inserting or
     * reordering constants changes what Medal.values()[i] returns to callers that index by
     * position.
     */
    public static enum Medal {
        /**
         * ACH_NONE sits at ordinal 0, so a caller's default position of 0 selects it.
         */
        ACH_NONE(0),
        DAY_1(31), 
        DAY_7(32),
        DAY_30(33),
        DAY_90(34),
        DAY_180(35),
        DAY_365(36),
        WORKOUT_10MIN(37),
        WORKOUT_45MIN(38),
        WORKOUT_90MIN(39),
        OTHERS_SOCIAL_SHARE_30_TIMES(40),
        OTHERS_POST_COMMENTS_50_TIMES(41),
        OTHERS_WATCH_FACE_CHANGE_40_TIMES(42),
        OTHERS_FALL_IN_LOVE(43);

        /**
         * Numeric code given to the constructor; the switch-based getters do not read it and match
         * on the constant itself.
         */
        private int code;

        /**
         * Enum constructors are implicitly private; the code is fixed per constant when the class
         * loads.
         */
        Medal(int code) {
            this.code = code;
        }

        /**
         * Matches the constant's id string for every constant except ACH_NONE, whose code 0 has an
         * empty id string.
         */
        public int getCode() {
            return this.code;
        }
        /**
         * Returns the code as text, written out per constant rather than derived from code; for
         * example DAY_30 gives "33", matching getCode(). A new constant needs its own case here,
         * or it also gets the empty string.
         */
        public String getIdString() {
            String tmp = "";
            switch (this) {
                case DAY_1:
                    tmp = "31";
                    break;
                case DAY_7:
                    tmp = "32";
                    break;
                case DAY_30:
                    tmp = "33";
                    break;
                case DAY_90:
                    tmp = "34";
                    break;
                case DAY_180:
                    tmp = "35";
                    break;
                case DAY_365:
                    tmp = "36";
                    break;
                case WORKOUT_10MIN:
                    tmp = "37";
                    break;
                case WORKOUT_45MIN:
                    tmp = "38";
                    break;
                case WORKOUT_90MIN:
                    tmp = "39";
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    tmp = "40";
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    tmp = "41";
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    tmp = "42";
                    break;
                case OTHERS_FALL_IN_LOVE:
                    tmp = "43";
                    break;
                // Only ACH_NONE reaches this, since every other constant has a case.
                default:
                    break;
            }
            return tmp;
        }

        /**
         * Drawable id of the large medal image shown on the share screen; 0 for ACH_NONE or any
         * constant without a case.
         */
        public int getBigImageRes() {
            int img = 0;
            switch (this) {
                // The large images follow the same constant order as the progress bars and names;
                // adding a medal means adding a case to every getter.
                case DAY_1:
                    img = R.drawable.big_perfect_day;
                    break;
                case DAY_7:
                    img = R.drawable.big_perfect_week;
                    break;
                case DAY_30:
                    img = R.drawable.big_human_machine;
                    break;
                case DAY_90:
                    img = R.drawable.big_top_athlete;
                    break;
                case DAY_180:
                    img = R.drawable.big_the_terminator;
                    break;
                case DAY_365:
                    img = R.drawable.big_perpetuum_mobile;
                    break;
                case WORKOUT_10MIN:
                    img = R.drawable.big_new_resolution;
                    break;
                case WORKOUT_45MIN:
                    img = R.drawable.big_gym_ra;
                    break;
                case WORKOUT_90MIN:
                    img = R.drawable.big_pushing_boundaries;
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    img = R.drawable.big_ido;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    img = R.drawable.big_queen;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    img = R.drawable.big_fashionista;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    img = R.drawable.big_are_you_in_love;
                    break;
                // Reached only by ACH_NONE here; the returned 0 is not a valid drawable id.
                default:
                    break;
            }
            return img;
        }

        /**
         * Drawable id of the small medal image, with the same constant-to-resource pairing as the
         * large one; 0 when no case matches.
         */
        public int getSmallImageRes() {
            int img = 0;
            switch (this) {
                case DAY_1:
                    img = R.drawable.small_perfect_day;
                    break;
                case DAY_7:
                    img = R.drawable.small_perfect_week;
                    break;
                case DAY_30:
                    img = R.drawable.small_human_machine;
                    break;
                case DAY_90:
                    img = R.drawable.small_top_athlete;
                    break;
                case DAY_180:
                    img = R.drawable.small_the_terminator;
                    break;
                case DAY_365:
                    img = R.drawable.small_perpetuum_mobile;
                    break;
                case WORKOUT_10MIN:
                    img = R.drawable.small_new_resolution;
                    break;
                case WORKOUT_45MIN:
                    img = R.drawable.small_gym_ra;
                    break;
                case WORKOUT_90MIN:
                    img = R.drawable.small_pushing_boundaries;
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    img = R.drawable.small_ido;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    img = R.drawable.small_queen;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    img = R.drawable.small_fashionista;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    img = R.drawable.small_are_you_in_love;
                    break;
                default:
                    break;
            }
            return img;
        }

        /**
         * Progress bar drawables are numbered 01 to 13 in ordinal order, so DAY_1 uses myach01 and
         * OTHERS_FALL_IN_LOVE uses myach13; 0 when no case matches.
         */
        public int getProgressBarRes() { 
            int img = 0;
            switch (this) {
                case DAY_1:
                    img = R.drawable.myach01_progressbar;
                    break;
                case DAY_7:
                    img = R.drawable.myach02_progressbar;
                    break;
                case DAY_30:
                    img = R.drawable.myach03_progressbar;
                    break;
                case DAY_90:
                    img = R.drawable.myach04_progressbar;
                    break;
                case DAY_180:
                    img = R.drawable.myach05_progressbar;
                    break;
                case DAY_365:
                    img = R.drawable.myach06_progressbar;
                    break;
                case WORKOUT_10MIN:
                    img = R.drawable.myach07_progressbar;
                    break;
                case WORKOUT_45MIN:
                    img = R.drawable.myach08_progressbar;
                    break;
                case WORKOUT_90MIN:
                    img = R.drawable.myach09_progressbar;
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    img = R.drawable.myach10_progressbar;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    img = R.drawable.myach11_progressbar;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    img = R.drawable.myach12_progressbar;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    img = R.drawable.myach13_progressbar;
                    break;
                default:
                    break;
            }
            return img;
        }

        /**
         * String resource id of the medal name; the share screen passes it straight to setText, so
         * it must be a real id for any medal shown there.
         */
        public int getNameRes() {
            int name = 0;

            switch (this) {
                case DAY_1:
                    name = R.string.ahieve_day1_name;
                    break;
                case DAY_7:
                    name = R.string.ahieve_day7_name;
                    break;
                case DAY_30:
                    name = R.string.ahieve_day30_name;
                    break;
                case DAY_90:
                    name = R.string.ahieve_day90_name;
                    break;
                case DAY_180:
                    name = R.string.ahieve_day180_name;
                    break;
                case DAY_365:
                    name = R.string.ahieve_day365_name;
                    break;
                case WORKOUT_10MIN:
                    name = R.string.ahieve_workout_10min_name;
                    break;
                case WORKOUT_45MIN:
                    name = R.string.ahieve_workout_45min_name;
                    break;
                case WORKOUT_90MIN:
                    name = R.string.ahieve_workout_90min_name;
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    name = R.string.ahieve_social_share_30_times_name;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    name = R.string.ahieve_post_comments_50_times_name;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    name = R.string.ahieve_watch_face_change_40_times_name;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    name = R.string.ahieve_fall_in_love_name;
                    break;
                default:
                    break;
            }
            return name;

        }

        /**
         * String resource id of the medal description, paired with the name above; 0 for ACH_NONE.
         */
        public int getDetailRes() {
            int detail = 0;

            switch (this) {
                case DAY_1:
                    detail = R.string.ahieve_day1_detail;
                    break;
                case DAY_7:
                    detail = R.string.ahieve_day7_detail;
                    break;
                case DAY_30:
                    detail = R.string.ahieve_day30_detail;
                    break;
                case DAY_90:
                    detail = R.string.ahieve_day90_detail;
                    break;
                case DAY_180:
                    detail = R.string.ahieve_day180_detail;
                    break;
                case DAY_365:
                    detail = R.string.ahieve_day365_detail;
                    break;
                case WORKOUT_10MIN:
                    detail = R.string.ahieve_workout_10min_detail;
                    break;
                case WORKOUT_45MIN:
                    detail = R.string.ahieve_workout_45min_detail;
                    break;
                case WORKOUT_90MIN:
                    detail = R.string.ahieve_workout_90min_detail;
                    break;
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    detail = R.string.ahieve_social_share_30_times_detail;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    detail = R.string.ahieve_post_comments_50_times_detail;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    detail = R.string.ahieve_watch_face_change_40_times_detail;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    detail = R.string.ahieve_fall_in_love_detail;
                    break;
                default:
                    break;
            }
            return detail;
        }
        
        /**
         * Target count for the medal: the DAY_ medals return the day number in their name (1 to
         * 365), the three workout medals and OTHERS_FALL_IN_LOVE return 1, and the other OTHERS_
         * medals return the count in their name (30, 50, 40).
         */
        public int getRequiredDays(){
            int days = 0;
            switch (this) {
                case DAY_1:
                    days = 1;
                    break;
                case DAY_7:
                    days = 7;
                    break;
                case DAY_30:
                    days = 30;
                    break;
                case DAY_90:
                    days = 90;
                    break;
                case DAY_180:
                    days = 180;
                    break;
                case DAY_365:
                    days = 365;
                    break;
                // The three workout medals all return 1 regardless of their minute counts, so the
                // minutes in their names are not what this returns.
                case WORKOUT_10MIN:
                    days = 1;
                    break;
                case WORKOUT_45MIN:
                    days = 1;
                    break;
                case WORKOUT_90MIN:
                    days = 1;
                    break;
                // For these the returned number equals the count in the constant name rather than
                // a number of days.
                case OTHERS_SOCIAL_SHARE_30_TIMES:
                    days = 30;
                    break;
                case OTHERS_POST_COMMENTS_50_TIMES:
                    days = 50;
                    break;
                case OTHERS_WATCH_FACE_CHANGE_40_TIMES:
                    days = 40;
                    break;
                case OTHERS_FALL_IN_LOVE:
                    days = 1;
                    break;
                // Only ACH_NONE reaches this, so its target count is 0.
                default:
                    break;
            }
            return days;
        }
    }
}
