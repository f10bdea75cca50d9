/*
 * A plain holder for one achievement's badge id, creation and update times, progress value and
 * status, kept in private fields behind getters and setters with no checks or defaults beyond
 * Java's zero values.
 */
package com.obdarel.wearable.smartband2.achievement;

public class BadgeRecord2 {

    private int badgeId;
    private long createTime;
    private long updateTime;

    private int value;

    private int status;

    public void setBadgeId(int badgeId) {
        this.badgeId = badgeId;
    }

    public int getBadgeId() {
        return badgeId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
