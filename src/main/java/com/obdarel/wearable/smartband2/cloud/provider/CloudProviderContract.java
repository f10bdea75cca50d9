package com.obdarel.wearable.smartband2.cloud.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the cloud content provider. Every table interface extends BaseColumns, directly or
 * through CloudColumns, so each carries _ID, and each CONTENT_URI differs from the others only in
 * its path segment.
 */
public final class CloudProviderContract {
	
    /**
     * Declares nothing beyond BaseColumns. EmotionTable is the only interface built on it.
     */
    public static interface CloudColumns extends BaseColumns {
    }
    
    /**
     * All URIs use the authority "com.obdarel.wearable.smartband2.cloud". Changing a path here
     * changes the URI that every query, update and insert on that table goes to.
     */
    public static interface SleepDetailTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the sleep detail entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/sleep_detail");
    }
    
    public static interface SleepSummaryTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the sleep summary entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/sleep_summary");
    }    
    
    public static interface SportDetailTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the sport detail entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/sport_detail");
    }
    
    public static interface SportSummaryTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the sport summary entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/sport_summary");
    }
    
    public static interface SleepDurationTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the sleep duration entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/sleep_duration");
    }
    
    public static interface HeartRateTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the heart rate entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/health_heart_rate");
    }
    
    public static interface HeartRateSummaryTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the heart rate summary entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/health_heart_rate_summary");
    }
    
    public static interface WorkOutTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the workout entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/work_out");
    }
    
    public static interface RecentTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the recent entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/recent");
    }
    
    public static interface RecentNewTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the recentnew entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/recentnew");
    }
    
    public static interface RecentNewExtTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the recentnewext entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/recentnewext");
    }
    
    /**
     * The path is spelled "wallpaper_infors". Callers resolve the table through this exact string,
     * so it must stay as it is.
     */
    public static interface WallpaperTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the wallpaper entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/wallpaper_infors");
    }

    /**
     * ReservedTableOne and ReservedTableTwo declare no CONTENT_URI. They expose only the
     * BaseColumns names.
     */
    public static interface ReservedTableOne extends BaseColumns {
    }
    
    public static interface ReservedTableTwo extends BaseColumns {
    }
    
    public static interface AchievementTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the achievement entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/achievement_data");
    }
    
    /**
     * Reaches _ID through CloudColumns rather than through BaseColumns directly.
     */
    public static interface EmotionTable extends CloudColumns {
        /**
         * The Uri for setting to use when querying the emotion entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/emotion");
    }
    
    public static interface DashboardTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the dashboard entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/dashboard_table");
    }
    
    public static interface TimelineTable extends BaseColumns {
        /**
         * The Uri for setting to use when querying the timeline entry.
         */
        Uri CONTENT_URI = Uri.parse("content://com.obdarel.wearable.smartband2.cloud" + "/timeline_table");
    }
    
}
