/*
 * Maps one row of the cloud provider's emotion table to an entity whose column values live in the
 * inherited values map. The COLUMNS list is both the query projection and the source of cursor
 * indices, so fromCursor reads correctly only from a cursor built with getProjection. Typed
 * getters and setters use the same column names as keys, and copy and clone both go through the
 * copying constructor.
 */
package com.obdarel.wearable.smartband2.cloud.emotion;

import android.database.Cursor;
import android.net.Uri;

import com.obdarel.wearable.smartband2.cloud.ProviderEntity;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;

import java.util.Arrays;
import java.util.List;

public class EmotionEntity extends ProviderEntity implements CloudProviderContract.EmotionTable {
    /**
     * Order matters: fromCursor looks up each column by its position here, so adding, removing or
     * reordering a name shifts every index it reads from the cursor.
     */
    private static final List<String> COLUMNS = Arrays.asList(
            "_id",
            "usr_id",
            "share_from_userId",
            "share_to_userId",
            "timestamp",
            "emotionNo",
            "emotion_data",
            "dirty",
            "dirty2",
            "watch_type",
            "xinfo1",
            "xinfo2",
            "xinfo3",
            "xinfo4"
    );

    @Override
    public Object clone() {
        return copy();
    }

    public EmotionEntity() {
        // Passes the column count, 14, to the parent.
        super(COLUMNS.size());
    }

    public EmotionEntity(EmotionEntity entity) {
        super(entity);
    }

    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        // Built from COLUMNS on each call, so the projection order always matches the indices
        // fromCursor reads.
        return COLUMNS.toArray(new String[0]);
    }

    @Override
    protected ProviderEntity fromCursor(Cursor cursor) {
        // Fills this instance in place and returns it rather than a new entity. The ids,
        // timestamp, xinfo1 and xinfo2 are read as long, the two dirty flags and watch_type as
        // int, and the rest as String.
        values.put("_id", cursor.getLong(COLUMNS.indexOf("_id")));
        values.put("usr_id", cursor.getLong(COLUMNS.indexOf("usr_id")));
        values.put("share_from_userId", cursor.getLong(COLUMNS.indexOf("share_from_userId")));
        values.put("share_to_userId", cursor.getLong(COLUMNS.indexOf("share_to_userId")));
        values.put("timestamp", cursor.getLong(COLUMNS.indexOf("timestamp")));
        values.put("emotionNo", cursor.getString(COLUMNS.indexOf("emotionNo")));
        values.put("emotion_data", cursor.getString(COLUMNS.indexOf("emotion_data")));
        values.put("dirty", cursor.getInt(COLUMNS.indexOf("dirty")));
        values.put("dirty2", cursor.getInt(COLUMNS.indexOf("dirty2")));
        values.put("watch_type", cursor.getInt(COLUMNS.indexOf("watch_type")));
        values.put("xinfo1", cursor.getLong(COLUMNS.indexOf("xinfo1")));
        values.put("xinfo2", cursor.getLong(COLUMNS.indexOf("xinfo2")));
        values.put("xinfo3", cursor.getString(COLUMNS.indexOf("xinfo3")));
        values.put("xinfo4", cursor.getString(COLUMNS.indexOf("xinfo4")));
        return this;
    }

    public EmotionEntity copy(){
        return new EmotionEntity(this);
    }

    public void setUsrId(long usrId) {
        values.put("usr_id", usrId);
    }

    public long getUsrId() {
        // Unboxes the stored value, so a null here throws NullPointerException; the other long
        // getters behave the same way.
        return values.getAsLong("usr_id");
    }

    public void setShareFromUserId(long userId) {
        values.put("share_from_userId", userId);
    }

    public long getShareFromUserId() {
        return values.getAsLong("share_from_userId");
    }

    public long getTimestamp(){
        return values.getAsLong("timestamp");
    }

    public String getEmotionNo(){
        return values.getAsString("emotionNo");
    }

    public String getEmotionData(){
        return values.getAsString("emotion_data");
    }

    public void setTimestamp(long dayTime){
        values.put("timestamp", dayTime);
    }

    public void setEmotionNo(String emotionNo){
        values.put("emotionNo", emotionNo);
    }

    public void setEmotionData(String  emotionData){
        values.put("emotion_data", emotionData);
    }

    public void setDirty(boolean dirty) {
        // Stored as 1 or 0; EmotionOperations.selectUndirty matches rows whose dirty value is 0.
        values.put("dirty", dirty ? 1 : 0);
    }
}
