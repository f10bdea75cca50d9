/*
 * Reads and writes one user's rows in the achievement content-provider table, and merges them with
 * a list fetched from the cloud. The query and update helpers build selections on user_id and
 * badge_id and bind the ids as string arguments. mergeCloudAchievements uses these helpers, with
 * the user id from CloudLoginPrefs, to insert cloud badges that are missing locally and to
 * overwrite local rows the cloud has moved ahead. loadDirtyItems and markDirty read and then set
 * the dirty column of that user's rows. Callers own every returned cursor and must close it.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obdarel.wearable.smartband2.achievement.Achievements.Medal;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AchievementUtil {
    /**
     * Returns every column of all rows for the given user, in no set order.
     */
    public static Cursor queryByUserId(ContentResolver cr, int userId) {
        final String[] selectionValues = new String[] { String.valueOf(userId) };
        return cr.query(CloudProviderContract.AchievementTable.CONTENT_URI, null,
                "user_id=?", selectionValues, null);
    }

    public static Cursor queryByBadgeAndUser(ContentResolver cr, int badgeId, int userId) {
        final String[] selectionValues = new String[] { String.valueOf(badgeId),
                String.valueOf(userId) };
        return cr.query(CloudProviderContract.AchievementTable.CONTENT_URI, null,
                "badge_id =? AND user_id =?", selectionValues,
                null);
    }

    /**
     * Only the value column is projected, so the cursor has a single column. The badge id is bound
     * through the medal's own string form.
     */
    public static Cursor queryValueByBadge(ContentResolver cr, Medal badge, int userId) {
        final String[] projection = new String[] { "value" };
        final String selection = "badge_id=? AND user_id=?";
        final String[] selectionValues = new String[] { badge.getIdString(),
                String.valueOf(userId) };

        return cr.query(CloudProviderContract.AchievementTable.CONTENT_URI, projection, selection,
                selectionValues, null);
    }

    public static void updateByBadgeAndUser(ContentResolver cr, int badgeId, int userId,
            ContentValues values) {

        // The argument array below must list the user id before the badge id, to match the
        // placeholder order here. Swapping them would update another row or none.
        final String whereArgs = "user_id=? AND badge_id=?";
        final String[] selectionValues = new String[] { String.valueOf(userId),
                String.valueOf(badgeId) };
        cr.update(CloudProviderContract.AchievementTable.CONTENT_URI, values, whereArgs,
                selectionValues);
    }

    public static void updateByBadge(ContentResolver cr, Medal badge, int userId,
            ContentValues values) {

        final String whereArgs = "user_id=? AND badge_id=?";
        final String[] selectionValues = new String[] { String.valueOf(userId),
                badge.getIdString() };
        cr.update(CloudProviderContract.AchievementTable.CONTENT_URI, values, whereArgs,
                selectionValues);
    }

    /**
     * Merge loaded cloud achievements to local
     * 
     * @param context
     *            Application Context
     * @param cr
     *            Content Resolver
     * @param local
     *            local items
     * @param cloud
     *            cloud items
     */
    public static void mergeCloudAchievements(Context context, ContentResolver cr,
            List<BadgeRecord> local, List<BadgeRecord> cloud) {

        // A null or empty cloud list returns at once and leaves the table untouched.
        if (cloud == null || cloud.size() == 0) {
            // nothing cloud items, just return
            Logger.logDebug("AchievementUtil", "cloud == null || cloud.size() == ZERO");
            return;
        }

        for (BadgeRecord item : cloud) {
            boolean matched = false;
            // skipUpdate starts true, so a cloud badge with no local counterpart is only inserted
            // and never also updated.
            boolean skipUpdate = true;
            if (local == null || local.size() == 0) {
                skipUpdate = true;
            } else {

                for (BadgeRecord itemLocal : local) {
                    if (item.badgeId == itemLocal.badgeId) {
                        matched = true;

                        // logic
                        // if local medal has got badge, local item is kept
                        // if local value > cloud value, local item is kept
                        // else cloud value and status are written to local

                        if (itemLocal.status == 1) {
                            skipUpdate = true;
                            break;
                        }

                        // Ties go to the cloud. With local value 5 and cloud value 8, or both 8,
                        // the cloud row is written. With local 9 and cloud 8, the local row is
                        // kept.
                        if (itemLocal.value > item.value) {
                            skipUpdate = true;
                            break;
                        } else {
                            skipUpdate = false;
                        }
                        break;
                    }
                }
            }

            // This branch is also reached when local is null or empty, so every cloud item is then
            // inserted as a new row.
            if (!matched) {
                final ContentValues values = buildContentValues(item, context);
                cr.insert(CloudProviderContract.AchievementTable.CONTENT_URI, values);
            }

            if (!skipUpdate) {
                final ContentValues values = new ContentValues();
                values.put("create_time", item.createTime);
                values.put("update_time", item.updateTime);
                values.put("value", item.value);
                values.put("status", item.status);
                // dirty is set to 1, the same value markDirty writes, so loadDirtyItems, which
                // collects only rows with dirty 0, will no longer return this row.
                values.put("dirty", 1);

                // On this update path watch_dirty is only ever raised, never cleared, so an
                // earlier flag survives an update whose status is not 1.
                if (item.status == 1) {
                    // got, so set need to send
                    values.put("watch_dirty", 1);
                }
                // The user id comes from CloudLoginPrefs, not from the records, so every merged
                // row is written under the logged-in user.
                final int userId = CloudLoginPrefs.getInstance(context).getUserId();
                updateByBadgeAndUser(cr, item.badgeId, userId, values);
            }
        }
    }

    /**
     * Builds a full row for insertion. Unlike the update path, it always writes watch_dirty: 1 for
     * status 1 and 0 otherwise.
     */
    private static ContentValues buildContentValues(BadgeRecord item, Context context) {
        final ContentValues values = new ContentValues();

        values.put("user_id",
                CloudLoginPrefs.getInstance(context).getUserId());
        values.put("badge_id", item.badgeId);
        values.put("create_time", item.createTime);
        values.put("update_time", item.updateTime);
        values.put("value", item.value);
        values.put("status", item.status);
        values.put("dirty", 1);

        if (item.status == 1) {
            // got, so set need to send
            values.put("watch_dirty", 1);
        } else {
            values.put("watch_dirty", 0);
        }

        return values;
    }

    /**
     * Walks all of the logged-in user's rows and turns those whose dirty column is 0 into new
     * BadgeRecord objects. When the user has no rows it returns an empty list, never null.
     */
    public static List<BadgeRecord> loadDirtyItems(ContentResolver cr, final Context context) {
        final List<BadgeRecord> items = new ArrayList<BadgeRecord>();
        final int medalUserId = CloudLoginPrefs.getInstance(context).getUserId();
        final Cursor medalCursor = queryByUserId(cr, medalUserId);
        // moveToFirst fails on an empty cursor, so the cursor is closed here before the early
        // return.
        if (!medalCursor.moveToFirst()) {
            Logger.logWarn("Achievement", "no medal item");
            medalCursor.close();
            return items;
        }

        while (!medalCursor.isAfterLast()) {

            final int dirty = medalCursor.getInt(medalCursor
                    .getColumnIndex("dirty"));
            if (dirty == 0) {
                final BadgeRecord item = new BadgeRecord();
                item.badgeId = medalCursor.getInt(medalCursor
                        .getColumnIndex("badge_id"));
                item.createTime = medalCursor.getLong(medalCursor
                        .getColumnIndex("create_time"));
                item.updateTime = medalCursor.getLong(medalCursor
                        .getColumnIndex("update_time"));
                item.status = medalCursor.getInt(medalCursor
                        .getColumnIndex("status"));
                item.value = medalCursor.getInt(medalCursor
                        .getColumnIndex("value"));
                items.add(item);
            }
            medalCursor.moveToNext();
        }

        medalCursor.close();
        return items;
    }

    /**
     * Sets dirty to 1 on each listed badge of the logged-in user. Only the badge ids of the items
     * are used, and an empty list does nothing.
     */
    public static void markDirty(List<BadgeRecord> items, ContentResolver cr, Context context) {
        for (BadgeRecord item : items) {
            ContentValues newValues = new ContentValues();
            newValues.put("dirty", 1);

            final int id = CloudLoginPrefs.getInstance(context).getUserId();
            updateByBadgeAndUser(cr, item.badgeId, id, newValues);
        }
    }
}
