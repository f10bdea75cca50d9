/*
 * Shows the signed-in user's medal progress as a grid of progress bars and opens a detail screen
 * when a medal is tapped. Each onResume reloads the achievement rows for the current user from the
 * content provider into the medals list, with one slot per Medal constant after the first, and
 * then attaches a fresh adapter. The adapter and the click listener both translate a grid position
 * through medalPositions into a medals index, and use that index plus one as the Medal ordinal. A
 * set of broadcast and sync buttons is wired only when the debug flag is on.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.AchievementSync;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AchievementActivity extends Activity {
    private ContentResolver contentResolver;
    // about medals
    private static final int[] medalPositions = new int[] {
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 9,
            11, 12
    };
    /**
     * Index i holds the record for Medal ordinal i + 1, so medals.get(p) and Medal.values()[p + 1]
     * always describe the same medal; loadMedalValues fills one entry per ordinal, using
     * placeholders for gaps.
     */
    private List<BadgeRecord2> medals = new ArrayList<BadgeRecord2>();
    private ImageView backButton;
    private Button testButton;
    private Button workout10Button;
    private Button workout45Button;
    private Button workout90Button;
    private Button faceButton;
    private Button socialButton;
    private Button loveButton;
    private Button downloadButton;
    private Button uploadButton;
    /**
     * Constant false, so the whole debug block in onCreate is skipped and its buttons, including
     * download and upload, never get listeners.
     */
    private static final Boolean debugButtonsEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);
        contentResolver = this.getContentResolver();
        if(debugButtonsEnabled) {
            // For test
            testButton = (Button) findViewById(R.id.bt);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
                    sendBroadcast(intent);
                }
            });
            workout10Button = (Button) findViewById(R.id.workout10);
            workout10Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                    // The duration travels as a decimal string, not a number, so receivers must
                    // parse it.
                    intent.putExtra("workout_duration", String.valueOf(600));
                    sendBroadcast(intent);
                }
            });
            workout45Button = (Button) findViewById(R.id.workout45);
            workout45Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                    intent.putExtra("workout_duration", String.valueOf(2701));
                    sendBroadcast(intent);
                }
            });
            workout90Button = (Button) findViewById(R.id.workout90);
            workout90Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                    intent.putExtra("workout_duration", String.valueOf(1000*1000L));
                    sendBroadcast(intent);
                }
            });
            faceButton = (Button) findViewById(R.id.face);
            faceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);
                }
            });
            socialButton = (Button) findViewById(R.id.social);
            socialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION);
                    sendBroadcast(intent);
                }
            });
            loveButton = (Button) findViewById(R.id.love);
            loveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION);
                    sendBroadcast(intent);
                }
            });
        downloadButton = (Button) findViewById(R.id.download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("AchievementActivity", "download onClick");
                AchievementSync.pullAchievements(contentResolver, AchievementActivity.this);
            }
        });
        uploadButton = (Button) findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("AchievementActivity", "upload onClick");
                // A null first argument is passed through as is; the rows handed over are the
                // dirty items that AchievementUtil reads from the same resolver.
                AchievementSync.uploadAchievements(null,
                        AchievementUtil.loadDirtyItems(contentResolver, AchievementActivity.this),
                        contentResolver,
                        AchievementActivity.this);
                }
            });
        } // if testing buttons enabled
        // The back image is wired outside the debug block, so it works in every build.
        backButton = (ImageView) findViewById(R.id.achievements_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Reloading on every resume lets values changed in the info or popup screens show up on
     * return; the adapter must be rebuilt after the reload because it reads medals directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMedalValues();
        setupGrid();
    }

    private void setupGrid(){
        GridView view = (GridView) findViewById(R.id.medal_grid_view);
        view.setAdapter(new MedalAdapter(this));
        view.setOnItemClickListener(new ItemClickListener());
    };

    /**
     * Inner class so it can read the activity's medals list and resources without copying them.
     */
    public class MedalAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context ;

        public MedalAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context ;
        }

        @Override
        public int getCount() {
            // medals holds values().length - 1 entries and one of them (index 10) is never shown,
            // hence minus 2; this count must not exceed the 12 entries of medalPositions, or
            // getView will index past the array.
            return Achievements.Medal.values().length - 2;
        }

        @Override
        public Object getItem(int position) {
            // Items are read from medals by position inside getView, so no item object is handed
            // to the grid.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Logger.debug("AchievementActivity", "position is " + position);
            // The grid position is remapped before any lookup, e.g. grid cell 10 shows medals
            // index 11 and index 10 is skipped.
            position = medalPositions[position];

            // A recycled row already holds its ViewHolder in its tag, so views are looked up only
            // once per inflated row.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.medal_list_item,null);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.medal_progressbar);
                holder.nameText = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameText.setText(Achievements.Medal.values()[position+1].getNameRes());

            holder.progressBar.setProgressDrawable(getResources().getDrawable(Achievements.Medal.values()[position + 1].getProgressBarRes()));

            int value = medals.get(position).getValue();
            Logger.verbose("AchievementActivity", "value = " + value);
            Logger.verbose("AchievementActivity", "percent = " + value/Achievements.Medal.values()[position+1].getRequiredDays());
            // Integer math: reaching or passing the required days pins the bar at 100; otherwise
            // it is the floored percentage, e.g. value 3 with 7 required days gives 3/7 = 0, so
            // 300/7 = 42.
            holder.progressBar.setProgress(value/Achievements.Medal.values()[position+1].getRequiredDays()>=1?100:value*100/Achievements.Medal.values()[position+1].getRequiredDays());
            return convertView;
        }
    }


    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    public class ViewHolder  {
        private TextView nameText;
        private ProgressBar progressBar;
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position,long id) {

            Logger.debug("AchievementActivity", "ItemClickListener position is " + position);
            // Uses the same remapping as getView so a tap resolves to the medal drawn in that
            // cell.
            position = medalPositions[position];
            Logger.info("AchievementActivity", "Medal Status = " + medals.get(position).getStatus());
            // Status 0, which placeholders also carry, opens the info screen with the current
            // value; any other status opens the popup with the time the record was last updated.
            if (medals.get(position).getStatus() == 0) {
                openInfo(position);
            } else {
                openPopup(position, medals.get(position).getUpdateTime());
            }

        }
    }

    /**
     * Rebuilds medals from scratch; clearing first stops repeated resumes from appending
     * duplicates.
     */
    private void loadMedalValues() {
        Logger.debug("AchievementActivity", "initMedalValue ------1");
        List<BadgeRecord2> records = new ArrayList<>();
        BadgeRecord2 record = null;
        if (medals != null) {
            medals.clear();
        }

        // Rows are filtered by the stored user id, so a different login shows a different set of
        // medals.
        long userId = CloudLoginPrefs.getInstance(getApplicationContext()).getUserId();
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(userId);
        String[] projection = new String[] {
                "badge_id",
                "value",
                "update_time",
                "status"
        };
        Cursor cr = contentResolver.query(CloudProviderContract.AchievementTable.CONTENT_URI,
                projection, "user_id=?", selectionArgs, null);
        Logger.debug("AchievementActivity", "cr.getCount = "+ cr.getCount());
        // An empty result falls through to the else branch, which fills every slot with a
        // placeholder so medals keeps its full size.
        if (cr.moveToFirst()) {
            while (!cr.isAfterLast()) {
                record = new BadgeRecord2();
                long time = cr.getLong(cr.getColumnIndex("update_time"));
                int achievementValue = cr.getInt(cr.getColumnIndex("value"));
                int badge_id = cr.getInt(cr.getColumnIndex("badge_id"));
                int status = cr.getInt(cr.getColumnIndex("status"));
                Logger.debug("AchievementActivity", "[getMedalValue] time = " + time);
                Logger.debug("AchievementActivity", "[getMedalValue] value = " + achievementValue);
                Logger.debug("AchievementActivity", "[getMedalValue] type = " + badge_id);
                Logger.debug("AchievementActivity", "[getMedalValue] status = " + status);
                record.setUpdateTime(time);
                record.setValue(achievementValue);
                record.setBadgeId(badge_id);
                record.setStatus(status);
                records.add(record);
                cr.moveToNext();
            }
            // Builds medals in ordinal order rather than cursor order, so an index matches its
            // Medal ordinal regardless of how the rows come back.
            for (int i = 1; i < Achievements.Medal.values().length; i++) {
                boolean flag = false;
                // The first record whose badge id minus 30 equals i wins, e.g. badge id 31 fills
                // slot 0 for ordinal 1; later duplicates and ids outside the ordinal range are
                // ignored.
                for (BadgeRecord2 v : records) {
                    // stored badge ids start at 30
                    if (i == v.getBadgeId() - 30) {
                        medals.add(v);
                        flag = true;
                        break;
                    }
                }
                // A missing badge gets a placeholder with update time -1, badge id 0 and status 0,
                // so its slot is still filled and a tap shows info.
                if (!flag) {
                    BadgeRecord2 placeholder = new BadgeRecord2();
                    placeholder.setUpdateTime(-1L);
                    placeholder.setBadgeId(0);
                    placeholder.setStatus(0);
                    medals.add(placeholder);
                }
            }
            Logger.debug("AchievementActivity", "Medals.size() = " + medals.size());
        } else {
            Logger.debug("AchievementActivity", "[else]");
            for (int i = 1; i < Achievements.Medal.values().length; i++) {
                BadgeRecord2 placeholder = new BadgeRecord2();
                placeholder.setUpdateTime(-1L);
                placeholder.setBadgeId(0);
                placeholder.setStatus(0);
                medals.add(placeholder);
            }
        }
        // Closed only after both branches have finished reading the cursor.
        cr.close();
    }

    /**
     * Passes the Medal ordinal, not the medals index, as badges_position, so the target screen
     * must use the same offset.
     */
    private void openInfo(int position) {
        int value = medals.get(position).getValue();
        Intent mIntent = new Intent(this, AchievementInfoActivity.class);
        mIntent.putExtra("badges_position", position + 1);
        mIntent.putExtra("badges_value", value);
        // Starts the screen with the new-task flag, though it is launched from an activity
        // context.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
    }

    private void openPopup(int position,long time) {
        Intent mIntent = new Intent(this, AchievementPopupActivity.class);
        mIntent.putExtra("badges_position", position + 1);
        // The raw update time is forwarded unchanged, so a placeholder's -1 would reach the popup
        // as is.
        mIntent.putExtra("badges_get_time", time);
        mIntent.putExtra("badges_string_control", true);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);

    }
}
