/*
 * Loads the current user's badge rows into plain records: the user id from CloudLoginPrefs drives
 * AchievementUtil.queryByUserId, and each cursor row becomes one BadgeRecord.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BadgeRecord {

    public int badgeId;
    public long createTime;
    public long updateTime;
    public int status;
    public int value;
    
    /**
     * Walks the cursor from first to last row, reading columns by name; an empty result logs a
     * warning and returns an empty list. The cursor is closed on both paths before returning.
     */
    public static List<BadgeRecord> loadBadges(ContentResolver resolver, Context context){
        List<BadgeRecord> list = new ArrayList<BadgeRecord>();
        BadgeRecord record;
        Cursor cursor = AchievementUtil.queryByUserId(resolver, CloudLoginPrefs.getInstance(context).getUserId());
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                record = new BadgeRecord();
                // Column indexes are looked up per row by name, so column order in the query does
                // not matter.
                record.badgeId = cursor.getInt(cursor.getColumnIndex("badge_id"));
                record.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                record.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                record.status = cursor.getInt(cursor.getColumnIndex("status"));
                record.value = cursor.getInt(cursor.getColumnIndex("value"));
                list.add(record);
                cursor.moveToNext();
            }
        }else{
            Logger.warn("Achievement", "no medal item");
        }
        cursor.close();
        return list;
    }
}
