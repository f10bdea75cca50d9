/*
 * Stores emotion records through a ContentResolver and reads back the ones not yet marked dirty.
 * Both helpers return null when the resolver, or the entity list for inserts, is null.
 */
package com.obdarel.wearable.smartband2.cloud.emotion;

import android.content.ContentResolver;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EmotionOperations implements CloudProviderContract.EmotionTable {

    /**
     * Returns one id per stored entity, or -1 where the id after insert is not positive. Entities
     * with a timestamp below 1000 are skipped without a placeholder, so list positions can drift
     * from input positions once any are skipped.
     */
    public static List<Long> bulkInsert(ContentResolver cr, List<EmotionEntity> infos, boolean dirty) {
        Logger.debug(" EmotionOprationInterface", "emotionbulkInsert Data dirty:"+dirty);
        if( null != cr && null != infos){
            List<Long> list = new ArrayList<Long>();
            for (EmotionEntity entity: infos) {
                // Entities under this cutoff are neither flagged nor inserted.
                if(entity.getTimestamp() >= 1000L) {
                    // 脏标志位设置
                    entity.setDirty(dirty);
                    // 插入数据库
                    entity.insert(cr);
                    if (entity.getId() > 0) {
                        list.add(entity.getId());
                    } else {
                        list.add(-1L);
                    }
                }

            }
            return list;
        }
        return null;
    }

    public static List<EmotionEntity> selectUndirty(ContentResolver resolver, long startTime, long endTime) {
        Logger.info(" EmotionOprationInterface", "emotion selectUndirty Datas");
        if(null != resolver) {
            // Numbered placeholders bind to the array in order: dirty must be 0, and the range
            // includes startTime and excludes endTime.
            String selection = "(dirty=?1 AND timestamp>=?2 AND timestamp<?3)";
            String[] selectionArgs = {String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime) };
            return new EmotionEntity().queryList(resolver, selection, selectionArgs, null);
        }
        return null;
    }
}
