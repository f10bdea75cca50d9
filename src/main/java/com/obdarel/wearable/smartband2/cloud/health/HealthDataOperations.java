/*
 * Wraps queries, inserts and updates on two heart-rate stores: per-sample records through
 * CloudUserHealthInfo and daily summaries through CloudUserHealthSummaryInfo, all as static
 * methods taking a ContentResolver. Samples move through a sync cycle held in the dirty and
 * request_id columns. A dirty row with no request id is returned by selectDirtyHealthInfo.
 * bulkUpdateHealthInfoBindWithRequestId then stamps it so selectBoundDirtyHealthInfo returns it,
 * and bulkUpdateHealthInfoToNotDirty or bulkUnbindHealthInfoRequestId later clears the flag or the
 * id. Every bulk update picks rows by check_time, not by row id, and a null resolver makes each
 * method return null or 0 without touching the store.
 */
package com.obdarel.wearable.smartband2.cloud.health;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类提供针对心率数据的增、删、改、查的方法
 */
public class HealthDataOperations implements CloudProviderContract.HeartRateTable {

    /**
     * 本方法提供查询心率数据的方法
     * 
     * @param cr 数据库操作客柄
     * @param startTime 心率数据的开始时间
     * @param endTime 心率数据的结束时间
     * @return 满足条件的心率数据，若cr为null返回null
     */
    public synchronized static List<CloudUserHealthInfo> selectHealthInfo(ContentResolver cr,
            long startTime, long endTime) {
        // The null check comes before logging, so a null resolver returns null with no log line.
        // The synchronized lock is the class object and is shared only with
        // selectHealthSummaryInfo, so inserts and updates are not serialized against these reads.
        if (cr == null) {
            return null;
        }
        Logger.log("HealthDataOprationInterface", "health selectHealthInfo startTime:" + startTime + ", endTime:"
                + endTime);
        // Both bounds are inclusive and rows come oldest first: for startTime 100 and endTime 200
        // a row at 200 is returned, unlike selectUndirtyHealthInfos, where the end is excluded. ?1
        // and ?2 are SQLite numbered parameters, bound to the two array entries in order.
        return CloudUserHealthInfo.query(cr, "(check_time>=?1 AND check_time<=?2)",
                new String[] { String.valueOf(startTime), String.valueOf(endTime) }, "check_time ASC");
    }

    /**
     * 本方法提供插入心率数据的方法
     * 
     * @param cr 数据库操作客柄
     * @param hdi 需要插入的心率值
     * @param isDirty 是否需要同步到云
     * @return 完成插入操作所对应的在数据库中的ID，若未完成心率数据的插入，返回值为0
     */
    public static long insertHeartRate(ContentResolver cr, CloudUserHealthInfo hdi, boolean isDirty) {
        // A null argument or a check time under 1000 returns 0, so 0 means nothing was inserted. A
        // check time of exactly 1000 is stored, though the dirty queries below only take
        // check_time>1000.
        if (cr == null || hdi == null ) {
            return 0;
        } else if (hdi.getCheckTime() < 1000) {
            return 0;
        }
        // The flag is set on the caller's object, so it stays changed after the call even if no
        // row results.
        hdi.setDirty(isDirty);
        CloudUserHealthInfo.insert(cr, hdi);
        // The id is read back from hdi after insert rather than taken from a return value, and it
        // is returned as is.
        long res = hdi.getRowId();
        Logger.log("HealthDataOprationInterface", "health insert heart rate, check_time:" + hdi.getCheckTime()
                + ", value:" + hdi.getValue() + ", dirty:" + isDirty + ", res:" + res);
        return res;
    }
    
    /**
     * 删除所有数据
     * 
     * @param cr 数据库操作客柄
     * @return 始终返回0
     */
    public static int deleteAllHealthInfo(ContentResolver cr) {
        if(null != cr) {
            // A null selection matches every row in the table; the method returns 0 whatever was
            // deleted, and also when cr is null.
            CloudUserHealthInfo.delete(cr, null, null);
        }
        return 0;
    }
    
    /**
     * 本方法提供对心率数据的插入操作
     * 
     * @param cr 数据库操作客柄
     * @param dataset 需要插入的心率数据集合
     * @param markAsDirty 是否需要同步到云
     * @return 各个心率数据在数据库的ID合集，若未进行实际操作，返回null
     */
    public static List<Long> insertHealthInfos(ContentResolver cr, List<CloudUserHealthInfo> dataset, boolean markAsDirty) {
        if (cr == null || dataset == null ) {
            return null;
        }
        // The result is not index-aligned with dataset, because items with a check time under 1000
        // are skipped with no placeholder: a dataset of three whose middle item has check time 500
        // yields two entries. A null element throws NullPointerException at getCheckTime.
        List<Long> results = new ArrayList<>(); 
        for (CloudUserHealthInfo d : dataset) {
        	if(d.getCheckTime()<1000){
        		continue;
        	}
            d.setDirty(markAsDirty);
            // Each stored sample gets a non-null request id from the current time in milliseconds,
            // so samples inserted in the same millisecond share one. Because the id is non-null,
            // these rows match selectBoundDirtyHealthInfo, not selectDirtyHealthInfo.
            d.setRequestId(String.valueOf(System.currentTimeMillis()));
            CloudUserHealthInfo.insert(cr, d);
            if (d.getRowId() > 0) {
                results.add(d.getRowId());
            } else {
                // A row id of 0 or below is recorded as -1, so each item that reached insert still
                // has one entry.
                results.add((long) -1);
            }
        }
        return results;
    }
    
    /**
     * 查询尚未同步到云的SmartBand粒度心率数据
     * 
     * @param cr 数据库操作客柄
     * @return 需要同步到云的全部心率数据，若未进行实际操作，返回null
     */
    public static List<CloudUserHealthInfo> selectDirtyHealthInfo(ContentResolver cr) {
        Logger.log("HealthDataOprationInterface", "health selectDirtyHealthInfo");
        // Returns only unsynced rows (dirty bound to 1) of data_type 1 with no request id yet, in
        // no set order, since sortOrder is null.
        return cr == null ? null : CloudUserHealthInfo.query(cr, "(dirty=? AND data_type=1 AND request_id IS NULL AND check_time>1000)", new String[] {String.valueOf(1)}, null);
    }
    
    /**
     * 查询尚未同步到云的SmartBand粒度心率数据
     * 
     * @param cr 数据库操作客柄
     * @param count 每次查询数据的数目
     * @return 需要同步到云的心率数据，若未针对数据进行实际操作，返回null
     */
    public static List<CloudUserHealthInfo> selectBoundDirtyHealthInfo(ContentResolver cr, int count) {
        Logger.log("HealthDataOprationInterface", "health selectDirtyHealthInfo");
        // The LIMIT clause rides on the sort order string, so count 50 returns the 50 newest bound
        // dirty rows. A count of 0 or less returns null before any query.
        return cr == null || count <= 0 ? null : CloudUserHealthInfo.query(cr, "(dirty=? AND data_type=1 AND request_id IS NOT NULL AND check_time>1000)", new String[] {String.valueOf(1)}, "check_time DESC LIMIT " + count);
    }
    
    /**
     * 本方法提供针对已同步的SmartBand粒度心率数据的批量更新操作
     * 
     * @param cr 数据库操作客柄
     * @param rowEntities 需要进行同步操作的SmartBand粒度心率数据集
     * @param cv 更新后的数据相容器，该容器应当包含需要进行更新操作的数据
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long bulkUpdateHealthInfo(ContentResolver cr,
            List<CloudUserHealthInfo> rowEntities, ContentValues cv) {
        if (cr == null || rowEntities == null || rowEntities.isEmpty()) {
            return 0;
        }
        // For three rows with check times 10, 20 and 30, the loop builds "(check_time=?) OR
        // (check_time=?) OR (check_time=?)" with arguments "10", "20", "30", skipping the
        // separator after the last item. Matching is by check time alone, so any other row with
        // the same check time is updated too.
        String selection = "";
        String [] selectionArgs = new String[rowEntities.size()];
        for (int i = 0; i < rowEntities.size(); i ++) {
            selection += "(check_time=?)";
            if (i != rowEntities.size() - 1) {
                selection += " OR ";
            }
            selectionArgs[i] = String.valueOf(rowEntities.get(i).getCheckTime());
        }
        // cv is applied exactly as the caller built it, and the value update returns is logged and
        // handed back.
        long res = CloudUserHealthInfo.update(cr, cv, selection, selectionArgs);
        Logger.log("HealthDataOprationInterface", "health bulkUpdateHealthInfoTo res:" + res);
        return res;
    }
    
    /**
     * 本方法提供针对已同步到云的SmartBand粒度心率数据进行状态更改的方法
     * 
     * @param cr 数据库操作客柄
     * @param rowEntities 需要进行同步操作的SmartBand粒度心率数据集
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long bulkUpdateHealthInfoToNotDirty(ContentResolver cr, List<CloudUserHealthInfo> rowEntities) {
        if (cr == null || rowEntities == null || rowEntities.isEmpty()) {
            return 0;
        }
        String selection = "";
        String [] selectionArgs = new String[rowEntities.size()];
        for (int i = 0; i < rowEntities.size(); i ++) {
            selection += "(check_time=?)";
            if (i != rowEntities.size() - 1) {
                selection += " OR ";
            }
            selectionArgs[i] = String.valueOf(rowEntities.get(i).getCheckTime());
        }
        // Stores false in dirty, which SQLite keeps as 0, so the rows leave both dirty queries and
        // match selectUndirtyHealthInfos, which selects dirty=0.
        ContentValues cv = new ContentValues();
        cv.put("dirty", false);
        long res = CloudUserHealthInfo.update(cr, cv, selection, selectionArgs);
        Logger.log("HealthDataOprationInterface", "health bulkUpdateHealthInfoToNotDirty res:" + res);
        return res;
    }
    
    /**
     * 本方法提供将指定的SmartBand粒度心率数据绑定唯一的请求ID值
     * 
     * @param cr 数据库操作客柄
     * @param rowEntities 需要进行更新操作的SmartBand粒度心率数据集
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long bulkUpdateHealthInfoBindWithRequestId(ContentResolver cr,
            List<CloudUserHealthInfo> rowEntities) {
        if (cr == null || rowEntities == null || rowEntities.isEmpty()) {
            return 0;
        }
        String selection = "";
        String[] selectionArgs = new String[rowEntities.size()];
        for (int i = 0; i < rowEntities.size(); i++) {
            selection += "(check_time=?)";
            if (i != rowEntities.size() - 1) {
                selection += " OR ";
            }
            selectionArgs[i] = String.valueOf(rowEntities.get(i).getCheckTime());
        }
        ContentValues cv = new ContentValues();
        // Every matched row receives the same value, CloudRequest.requestId. Afterwards the rows
        // match selectBoundDirtyHealthInfo instead of selectDirtyHealthInfo.
        cv.put("request_id", CloudRequest.requestId);
        long res = CloudUserHealthInfo.update(cr, cv, selection, selectionArgs);
        Logger.log("HealthDataOprationInterface", "health bulkUpdateHealthInfoBindWithRequestId res:" + res);
        return res;
    }
    
    /**
     * 本方法提供解除指定的SmartBand粒度心率数据与请求ID值的绑定
     * 
     * @param cr 数据库操作客柄
     * @param rowEntities 需要进行更新操作的SmartBand粒度心率数据集
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long bulkUnbindHealthInfoRequestId(ContentResolver cr,
            List<CloudUserHealthInfo> rowEntities) {
        if (cr == null || rowEntities == null || rowEntities.isEmpty()) {
            return 0;
        }
        String selection = "";
        String[] selectionArgs = new String[rowEntities.size()];
        for (int i = 0; i < rowEntities.size(); i++) {
            selection += "(check_time=?)";
            if (i != rowEntities.size() - 1) {
                selection += " OR ";
            }
            selectionArgs[i] = String.valueOf(rowEntities.get(i).getCheckTime());
        }
        ContentValues cv = new ContentValues();
        // putNull writes SQL NULL, putting the rows back in the request_id IS NULL state that
        // selectDirtyHealthInfo looks for; dirty is left as it was.
        cv.putNull("request_id");
        long res = CloudUserHealthInfo.update(cr, cv, selection, selectionArgs);
        Logger.log("HealthDataOprationInterface", "health bulkUpdateHealthInfoBindWithRequestId res:" + res);
        return res;
    }
    
    /**
     * 本方法提供将原本尚未标定用户ID的心率数据归属到当前用户名下
     * 
     * @param cr 数据库操作客柄
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long updateHealthInfoVisitorId(ContentResolver cr) {
        Logger.log("HealthDataOprationInterface", "health updateHealthInfoVistorId");
        if(cr == null) {
            return 0L;
        }
        // Rows whose usr_id is -1 are given the id from CloudRequest.getUserId(), and rows that
        // already carry any other user id are left alone. Unlike most methods here, it logs before
        // the null check, so a null cr still writes a log line.
        String selection = "usr_id=?";
        String [] selectionArgs = {String.valueOf(-1)};
        ContentValues cv = new ContentValues();
        cv.put("usr_id", CloudRequest.getUserId());
        return CloudUserHealthInfo.update(cr, cv, selection, selectionArgs);
    }

    /**
     * 本方法提供查询已同步到云的心率数据集的方法
     * 
     * @param cr 数据库操作客柄
     * @param startTime 心率数据的开始时间
     * @param endTime 心率数据的结束时间
     * @return 已同步到云的全部心率数据集
     */
    public static List<CloudUserHealthInfo> selectUndirtyHealthInfos(ContentResolver cr,
            long startTime, long endTime) {
        Logger.log("HealthDataOprationInterface", "health selectUndirtyHealthInfos");
        // dirty is bound to "0", so only synced rows come back, with startTime inclusive and
        // endTime exclusive: for 100 and 200, a row at 200 is left out.
        return cr == null ? null : CloudUserHealthInfo.query(cr, "(dirty=?1 AND check_time>=?2 AND check_time<?3)", 
                new String[] { String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)}, null);
    }

    /**
     * 本方法提供对每日最高静息心率值的插入操作
     * 
     * @param cr 数据库操作客柄
     * @param dataset 需要插入的心率极值信息
     * @return 插入操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long insertHealthSummaryInfo(ContentResolver cr,
            CloudUserHealthSummaryInfo dataset) {
        if (cr == null || dataset == null ) {
            return 0;
        }
        else if(dataset.getCheckTime()<1000){
    		return 0;
    	}
        // Unlike insertHeartRate, this does not set the dirty flag, so the stored value is
        // whatever the caller's object holds. The id is read back from dataset afterwards, and the
        // null and under-1000 rejections match insertHeartRate.
        CloudUserHealthSummaryInfo.insert(cr, dataset);
        long res = dataset.getRowId();
        Logger.log("HealthDataOprationInterface", "health insert heart rate, check_time:" + dataset.getCheckTime()
                + ", value:" + dataset.getMaxValue() + ", res:" + res);
        return res;
    }
    
    /**
     * 查询尚未同步到云的每日心率极值信息
     * 
     * @param cr 数据库操作客柄
     * @return 需要同步到云的心率极值信息，若未进行实际操作，返回null
     */
    public static List<CloudUserHealthSummaryInfo> selectDirtyHealthSummaryInfo(ContentResolver cr) {
        Logger.log("HealthDataOprationInterface", "health CloudUserHealthSummaryInfo");
        // Summaries are filtered on xinfo1=0 rather than data_type, and must also be dirty, have
        // no request id and have a check_time above 1000.
        return cr == null ? null : CloudUserHealthSummaryInfo.query(cr, "(dirty=? AND xinfo1=0 AND request_id IS NULL AND check_time>1000)",new String[] {String.valueOf(1)}, null);
    }
    
    /**
     * 本方法提供对每日心率极值信息的插入操作
     * 
     * @param cr 数据库操作客柄
     * @param dataset 心率数据极值的数据集合
     * @param markAsDirty 是否需要同步到云
     * @return 各个数据在数据库的ID合集，若未进行实际操作，返回null
     */
    public static List<Long> insertHealthSummaryInfos(ContentResolver cr, List<CloudUserHealthSummaryInfo> dataset, boolean markAsDirty) {
        if (cr == null || dataset == null) {
            return null;
        }
        List<Long> results = new ArrayList<>();
        // The skip and -1 rules are the same as in insertHealthInfos, but no request id is
        // assigned, so each summary keeps whatever request id its object carries.
        for (CloudUserHealthSummaryInfo d : dataset) {
            if (d.getCheckTime() < 1000) {
                continue;
            }
            d.setDirty(markAsDirty);
            CloudUserHealthSummaryInfo.insert(cr, d);
            if (d.getRowId() > 0) {
                results.add(d.getRowId());
            } else {
                results.add((long) -1);
            }
        }
        return results;
    }
    
    /**
     * 查询每日静息心率极值总结信息的方法
     * 
     * @param cr 数据库操作客柄
     * @param startTime 心率数据的开始时间
     * @param endTime 心率数据的结束时间
     * @return 时间范围内的心率数据极值集合
     */
    public static synchronized List<CloudUserHealthSummaryInfo> selectHealthSummaryInfo(ContentResolver cr,
            long startTime, long endTime) {
        if (cr == null) {
            return null;
        }
        Logger.log("HealthDataOprationInterface", "health selectHealthSummaryInfo startTime:" + startTime + ", endTime:"
                + endTime);
        // Inclusive on both ends and ascending by check_time, and it takes the same class lock as
        // selectHealthInfo.
        return CloudUserHealthSummaryInfo.query(cr, "(check_time>=?1 AND check_time<=?2)",
                new String[] { String.valueOf(startTime), String.valueOf(endTime) }, "check_time ASC");
    }

    /**
     * 本方法提供对每日心率极值信息的批量更新操作
     * 
     * @param cr 数据库操作客柄
     * @param rowEntities 尚未同步的心率数据集
     * @return 更新操作所对应的数据库中的ID，若未进行实际操作，数则据为0
     */
    public static long bulkUpdateHealthSummaryInfoToNotDirty(ContentResolver cr,
            List<CloudUserHealthSummaryInfo> rowEntities) {
        if (cr == null || rowEntities == null || rowEntities.isEmpty()) {
            return 0;
        }
        String selection = "";
        String [] selectionArgs = new String[rowEntities.size()];
        for (int i = 0; i < rowEntities.size(); i ++) {
            selection += "(check_time=?)";
            if (i != rowEntities.size() - 1) {
                selection += " OR ";
            }
            selectionArgs[i] = String.valueOf(rowEntities.get(i).getCheckTime());
        }
        ContentValues cv = new ContentValues();
        // Builds the same OR of check_time matches as the per-sample methods, but clears dirty
        // only in the summary table.
        cv.put("dirty", false);
        long res = CloudUserHealthSummaryInfo.update(cr, cv, selection, selectionArgs);
        Logger.log("HealthDataOprationInterface", "health bulkUpdateHealthSummaryInfoToNotDirty res:" + res);
        return res;
    }
    
    /**
     * 本方法提供查询每日心率极值信息的操作
     * 
     * @param cr 数据库操作客柄
     * @param startTime 心率数据的开始时间
     * @param endTime 心率数据的结束时间
     * @return 每日心率极值信息数据集合
     */
    public static List<CloudUserHealthSummaryInfo> selectUndirtyHealthSummaryInfos(ContentResolver cr,
            long startTime, long endTime) {
        Logger.log("HealthDataOprationInterface", "health selectUndirtyHealthSummaryInfos");
        // Returns synced summaries only, excluding the end time, with the same bounds as
        // selectUndirtyHealthInfos.
        return cr == null ? null : CloudUserHealthSummaryInfo.query(cr, "(dirty=?1 AND check_time>=?2 AND check_time<?3)",
                new String[] { String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)}, null);
    }

}
