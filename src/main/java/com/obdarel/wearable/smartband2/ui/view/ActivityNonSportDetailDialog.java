package com.obdarel.wearable.smartband2.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.Achievements;
import com.obdarel.wearable.smartband2.achievement.AchievementPopupActivity;
import com.obdarel.wearable.smartband2.ui.activities.EmotionShareActivity;
import com.obdarel.wearable.smartband2.util.Logger;

/**
 * Detail of a timeline item that is not a sport record, passed in the "item" parcelable extra: an
 * unlocked medal or an emotion. It opens the screen that shows that kind of item, the medal
 * popup or the emotion card with its share menu, and closes itself. The kind is told by the
 * item's "Actions" label, compared with the same localized strings the timeline wrote.
 */
public class ActivityNonSportDetailDialog extends Activity {
    private static final String TAG = "ActivityNonSportDetailDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecentItemLayout.DataItem item = (RecentItemLayout.DataItem) getIntent().getParcelableExtra("item");
        if (item != null) {
            String action = item.getLabel(RecentItemLayout.DataItem.ActionsIndex);
            if (getString(R.string.ahieve_unlock_medal).equals(action)) {
                showMedal(item);
            } else if (getString(R.string.emotional_pulse_menu).equals(action)) {
                showEmotion(item);
            } else {
                Logger.w(TAG, "not a medal or emotion item: " + action);
            }
        }
        finish();
    }

    /**
     * A medal item holds the medal code in its summary label. The popup takes the medal's ordinal
     * and the time it was earned, which is the item's start.
     */
    private void showMedal(RecentItemLayout.DataItem item) {
        String id = item.getLabel(RecentItemLayout.DataItem.Summery);
        for (Achievements.Medal medal : Achievements.Medal.values()) {
            if (medal.getIdString().equals(id)) {
                Intent intent = new Intent(this, AchievementPopupActivity.class);
                intent.putExtra("badges_position", medal.ordinal());
                intent.putExtra("badges_get_time", item.startTime);
                startActivity(intent);
                return;
            }
        }
        Logger.w(TAG, "unknown medal " + id);
    }

    /**
     * An emotion item holds the emotion id in its other-info label and the emotion's name in its
     * summary label.
     */
    private void showEmotion(RecentItemLayout.DataItem item) {
        Intent intent = new Intent(this, EmotionShareActivity.class);
        intent.putExtra("extra_time", item.startTime);
        intent.putExtra("extra_id", item.getLabel(RecentItemLayout.DataItem.OtherInfoIndex));
        intent.putExtra("extra_name", item.getLabel(RecentItemLayout.DataItem.Summery));
        startActivity(intent);
    }
}
