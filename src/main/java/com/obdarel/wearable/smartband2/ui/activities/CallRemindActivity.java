/*
 * Lets the user set up incoming-call reminders: a master switch, a choice between reminding for
 * every call or only for listed contacts, and that contact list, all kept in WearableSettings.
 * onCreate wires the listeners and builds one row per stored contact key, and onResume reads the
 * settings again to set the checkboxes, the list area and the switch. The system contact picker
 * returns to onActivityResult, which builds a "@name_…@number_…" key, copies the contact's
 * thumbnail into app-private storage under that key, saves the key set and adds a row. Deleting a
 * row removes its key from the stored set on a background task and then drops the view. The list
 * is capped at ten keys, a limit checked in the add button, the picker result, the delete task and
 * onResume.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class CallRemindActivity extends android.support.v4.app.FragmentActivity{
    
    private ImageButton backButton;
    private CheckBox allIncomingCallCheckbox;
    private CheckBox onlyListIncomingCallCheckbox;
    private LinearLayout onlyIntListIncomingCallItem;
    private LinearLayout allIncomingCallItem;
    private LinearLayout callingContactsList;
    private ImageButton addContactButton;
    private Switch callReminderSwitch;
    private LayoutInflater inflater;
    private LinearLayout onlyInTheListArea;
    /**
     * Container whose children, including nested LinearLayouts, are enabled or disabled together
     * by setLayoutEnabled when the master switch changes.
     */
    private LinearLayout callReminderLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_remind);
        inflater = LayoutInflater.from(this);
        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extra defaults to true here, so an intent without "show_back_key" shows the back
        // button.
        if(getIntent().getBooleanExtra("show_back_key", true)) {
            backButton.setVisibility(View.VISIBLE);
        }else {
            backButton.setVisibility(View.INVISIBLE);
        }
        
        callReminderLayout = (LinearLayout)findViewById(R.id.call_reminder_layout);
        
        callReminderSwitch = (Switch)findViewById(R.id.call_reminder_switch);
        // Each toggle is saved at once and greys out or restores the whole settings block below
        // the switch.
        callReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isOpen) {
                WearableSettings.getInstance(CallRemindActivity.this).setCallingAlarmSwitcher(isOpen);
                setLayoutEnabled(callReminderLayout, isOpen);
            }
        });
        
        allIncomingCallCheckbox = (CheckBox)findViewById(R.id.all_incoming_call_item_checkbox);
        onlyListIncomingCallCheckbox = (CheckBox)findViewById(R.id.only_list_incoming_call_item_checkbox);
        onlyIntListIncomingCallItem = (LinearLayout)findViewById(R.id.only_int_list_incoming_call_item);
        allIncomingCallItem = (LinearLayout)findViewById(R.id.all_incoming_call_item);
        
        // The two rows act as a radio pair: a click flips both checkboxes to opposite states.
        // Example: "all" checked (isChecked true) becomes unchecked, "only list" becomes checked,
        // setCallRemindAll(false) is stored and the list area is shown.
        allIncomingCallItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WearableSettings setting = WearableSettings.getInstance(CallRemindActivity.this);
                boolean isChecked = allIncomingCallCheckbox.isChecked();
                allIncomingCallCheckbox.setChecked(!isChecked);
                onlyListIncomingCallCheckbox.setChecked(isChecked);
                setting.setCallRemindAll(!isChecked);
                 // The contact list area only matters in list mode, so it is hidden when every
                 // call triggers a reminder.
                 if(!isChecked) {
                     onlyInTheListArea.setVisibility(View.GONE);
                 }else {
                     onlyInTheListArea.setVisibility(View.VISIBLE);
                 }
            }
            
        });
        
        // Mirror of the row above. Example: "only list" checked (isChecked true) becomes
        // unchecked, "all" becomes checked, setCallRemindAll(true) is stored and the list area is
        // hidden.
        onlyIntListIncomingCallItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WearableSettings setting = WearableSettings.getInstance(CallRemindActivity.this);
                boolean isChecked = onlyListIncomingCallCheckbox.isChecked();
                allIncomingCallCheckbox.setChecked(isChecked);
                onlyListIncomingCallCheckbox.setChecked(!isChecked);
                setting.setCallRemindAll(isChecked);
                if(isChecked) {
                    onlyInTheListArea.setVisibility(View.GONE);
                }else {
                    onlyInTheListArea.setVisibility(View.VISIBLE);
                }
            }
            
        });
        
        callingContactsList = (LinearLayout)findViewById(R.id.calling_contacts_list);
        // The row listeners above read this field, which is assigned here; that works because
        // clicks only arrive after onCreate returns.
        onlyInTheListArea = (LinearLayout)findViewById(R.id.only_in_the_list_area);
        
        addContactButton = (ImageButton)findViewById(R.id.add_contact_button);
        addContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashSet<String> callingIds = (HashSet)WearableSettings.getInstance(CallRemindActivity.this).getCallingContactIds();
                Logger.log("CallReminder", " add contacts size(): " + (callingIds == null ? "null":callingIds.size()));
                // At ten stored keys the picker is not opened and a limit toast is shown instead.
                if(null != callingIds && callingIds.size() >= 10) {
                    Toast.makeText(CallRemindActivity.this, R.string.setting_call_remind_vip_list_limit, Toast.LENGTH_SHORT).show();
                }else {
                    // Disabled so a second tap cannot open the picker twice; onActivityResult
                    // enables it again.
                    addContactButton.setEnabled(false);
                    Intent pick = new Intent(Intent.ACTION_PICK);
                    pick.setData(ContactsContract.Contacts.CONTENT_URI);
                    pick.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    // Request code 1 is the value onActivityResult matches to recognise this pick.
                    startActivityForResult(pick, 1);
                }
            }
            
        });
        
        // Rows are rebuilt from the stored keys alone; name and number are parsed back out of each
        // key, and the row order follows the HashSet's iteration order.
        HashSet<String> callingIds = (HashSet)WearableSettings.getInstance(CallRemindActivity.this).getCallingContactIds();
        if(null != callingIds) {
            for(String k:callingIds) {
                addContactItem(k, parseContactKey(k).first, parseContactKey(k).second);
            }
        }
    }
        
    /**
     * Inflates one contact row and wires up its delete icon and avatar. The key, with each '/'
     * replaced by '_', is also the avatar's file name in getFilesDir().
     */
    private void addContactItem(final String key, String name, String phoneNum) {
        final View item = inflater.inflate(R.layout.calling_alarm_contact_item, null,false);
        TextView contactName = (TextView)item.findViewById(R.id.contact_name);
        TextView contactPhoneNum = (TextView)item.findViewById(R.id.contact_phone_num);
        ImageView delContact = (ImageView)item.findViewById(R.id.del_contact);
        final ImageView contactImage = (ImageView)item.findViewById(R.id.contact_avatar);
        // The tag carries the key to the delete listener, which reads it from the clicked view.
        delContact.setTag(key);
        contactName.setText(name);
        contactPhoneNum.setText(phoneNum);
        delContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the icon keeps repeated taps from starting more than one delete task
                // for the row.
                v.setEnabled(false);
                final String delKey = (String)v.getTag();
                AsyncTask<String, Void, Void> delTask = new AsyncTask<String, Void, Void>() {
        
                    @Override
                    protected Void doInBackground(String... keys) {
                        // removeContact reads the stored set, drops the key and the result is
                        // written back off the UI thread.
                        WearableSettings.getInstance(CallRemindActivity.this).setCallingContactIds(removeContact(keys[0]));
                        return null;
                    }
                    
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // After the save, the row is removed and the add button's visibility is
                        // recomputed from the stored count; with nine keys left it is shown.
                        callingContactsList.removeView(item);
                        HashSet<String> callingIds = (HashSet)WearableSettings.getInstance(CallRemindActivity.this).getCallingContactIds();
                        Logger.log("CallReminder", "del contacts size: " + (callingIds == null ? "null":callingIds.size()));
                        if(null != callingIds && callingIds.size() >= 10) {
                            addContactButton.setVisibility(View.GONE);
                        }else {
                            addContactButton.setVisibility(View.VISIBLE);
                        }
                    };
                };
                delTask.execute(delKey);
            }
            
        });
        // The avatar file name is the key with '/' replaced by '_', the same name copyPhotoToFile
        // was given when the contact was added.
        final File thumbnail = new File(this.getFilesDir(), key.replace('/', '_'));
        if(thumbnail.exists()) {
            AsyncTask<String, Void, Bitmap> loadPhotoBitmap = new AsyncTask<String, Void, Bitmap>() {
                
                @Override
                protected Bitmap doInBackground(String... keys) {
                    // The parameter is the already-converted file name, so no further replacement
                    // is needed here.
                    final File thumbFile = new File(getFilesDir(), keys[0]);
                    return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                }
                
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded, in
                    // which case the image view is left as it is.
                    if(null != bitmap) {
                        contactImage.setImageBitmap(bitmap);
                    }
                }
            };
            loadPhotoBitmap.execute(key.replace('/', '_'));
        }else {
            // Without a saved thumbnail the row shows the default avatar background.
            contactImage.setBackgroundResource(R.drawable.avata_bg);
        }
        callingContactsList.addView(item);
    }
    
    // Contact key format: "@name_<name>@number_<number>"
    private String buildContactKey(String name, String phoneNum) {
        // Both parts are trimmed. Example: name " Ann " and number "5551" give
        // "@name_Ann@number_5551".
        return "@name_"+name.trim()+"@number_"+phoneNum.trim();
    }
    
    private Pair<String, String> parseContactKey(String contactKey) {
        // The name runs from the end of "@name_" (index 6) to the first "@number_". Example: in
        // "@name_Ann@number_5551" that marker starts at 9, so the name is "Ann" and the number
        // starts at 9 + 8 = 17, giving "5551".
        String name = contactKey.substring("@name_".length(), contactKey.indexOf("@number_"));
        String number = contactKey.substring(contactKey.indexOf("@number_")+"@number_".length(), contactKey.length());
        return new Pair(name.trim(), number.trim());
    }
    
    /**
     * Returns the set read from settings with the key taken out, or null when nothing is stored;
     * the caller saves the result.
     */
    private Set<String> removeContact(String key) {
        HashSet<String> callingIds = (HashSet)WearableSettings.getInstance(this).getCallingContactIds();
        if(null != callingIds && callingIds.contains(key)) {
            callingIds.remove(key);
        }
        return callingIds;
    }
    
    // Copies the contact photo into app-private storage under the given file name.
    private void copyPhotoToFile(String phoneUri, String fileName){
        AssetFileDescriptor fd = null;
        try {
            Uri photoUri = Uri.parse(phoneUri);
            // Opens the contact's photo URI read-only through the content resolver; a
            // FileNotFoundException here skips the copy and the rename and lands in the catch
            // below.
            fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");  
            FileDescriptor fds = fd.getFileDescriptor();
            FileInputStream isImg = null;
            FileOutputStream os = null;
            if (fds != null) {
                isImg = new FileInputStream(fds);
                // The bytes go to a temporary ".thumbnail" file in app-private storage first and
                // are moved to the final name only after both streams are closed.
                os = this.openFileOutput(".thumbnail", Context.MODE_PRIVATE);
                byte[] bytes = new byte[4096];
                int length = 0;
                try {
                    // The copy uses 4096-byte chunks and stops at the end of the stream. A
                    // 10,000-byte photo reads as 4096, 4096 and 1808.
                    while ((length = isImg.read(bytes, 0, bytes.length)) != -1) {
                        os.write(bytes, 0, length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(null != isImg) {
                            isImg.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if(null != os) {
                            os.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Renames the temporary copy to the key-based name that addContactItem looks for.
            File f = new File(this.getFilesDir(), ".thumbnail");
            f.renameTo(new File(this.getFilesDir(), fileName));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }finally {
            // The asset descriptor is closed whether or not the copy succeeded.
            if(null != fd) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pick started by the add button is handled; every other outcome just enables the
        // add button again.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri result = data.getData();
            if(null == result) {
                addContactButton.setEnabled(true);
                return;
            }
            // managedQuery returns a cursor whose lifecycle is handled by the activity, so it is
            // not closed here.
            Cursor cursor = this.managedQuery(result, null, null, null, null);
            if(cursor.moveToFirst()) {
                // Name, number and thumbnail URI are read from the first row;
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
                String contactName =  cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String contactPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String contactKey = buildContactKey(contactName, contactPhoneNum);
                String imageUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                HashSet<String> callingIds = (HashSet)WearableSettings.getInstance(this).getCallingContactIds();
                // No stored set yet means this is the first contact, so an empty set is started.
                if(null == callingIds) {
                    callingIds = new HashSet<String>();
                }
                // A key is added only if it is new and the list holds fewer than ten. Example:
                // with nine stored, the tenth key is added and the button is then hidden below.
                if(!callingIds.contains(contactKey) && callingIds.size() < 10) {
                    callingIds.add(contactKey);
                    if(null != imageUri) {
                        // The thumbnail is copied before the set is saved and the row is built, so
                        // addContactItem finds the file and starts loading it.
                        copyPhotoToFile(imageUri, contactKey.replace('/', '_'));
                    }
                    WearableSettings.getInstance(this).setCallingContactIds(callingIds);
                    Logger.log("CallReminder", "add contacts size: " + (callingIds == null ? "null":callingIds.size()));
                    addContactItem(contactKey, contactName, contactPhoneNum);
                    addContactButton.setEnabled(true);
                    if(null != callingIds && callingIds.size() < 10) {
                        addContactButton.setVisibility(View.VISIBLE);
                    }else {
                        addContactButton.setVisibility(View.GONE);
                    }
                    return;
                }else {
                    // A duplicate key shows the "already added" toast; otherwise the limit toast
                    // is shown when exactly ten are stored.
                    if(callingIds.contains(contactKey)) {
                        Toast.makeText(this, R.string.setting_call_remind_added_vip_contact, Toast.LENGTH_SHORT).show();
                    }else {
                        if(callingIds.size() == 10) {
                            Toast.makeText(this, R.string.setting_call_remind_vip_list_limit, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Reached when the cursor is empty or the key was rejected, so the button is usable
            // again.
            addContactButton.setEnabled(true);
        }else {
            addContactButton.setEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a missing extra defaults to false here, so a new intent without it
        // hides the back button.
        if(intent.getBooleanExtra("show_back_key", false)) {
            backButton.setVisibility(View.VISIBLE);
        }else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableSettings setting = WearableSettings.getInstance(this);
        // The radio pair and list area are set again from the stored mode each time the screen
        // comes back.
        boolean isAllIncomingCall = setting.isCallRemindAll();
        if(isAllIncomingCall) {
            allIncomingCallCheckbox.setChecked(true);
            onlyListIncomingCallCheckbox.setChecked(false);
            onlyInTheListArea.setVisibility(View.GONE);
        }else {
            allIncomingCallCheckbox.setChecked(false);
            onlyListIncomingCallCheckbox.setChecked(true);
            onlyInTheListArea.setVisibility(View.VISIBLE);
        }
        HashSet<String> callingContacts = (HashSet)WearableSettings.getInstance(this).getCallingContactIds();
        if(null == callingContacts) {
            callingContacts = new HashSet<String>();
        }
        // Here the button is only hidden at the limit; showing it again is left to the add and
        // delete paths.
        if(null != callingContacts && callingContacts.size() >= 10) {
            addContactButton.setVisibility(View.GONE);
        }
        
        // setChecked fires the switch listener only when the state changes, which would save the
        // same value again; the next line sets the layout state either way.
        callReminderSwitch.setChecked(WearableSettings.getInstance(this).isCallingAlarmSwitcher() ? true : false);
        setLayoutEnabled(callReminderLayout, WearableSettings.getInstance(this).isCallingAlarmSwitcher() ? true : false);
    }
    
    /**
     * Walks the direct children and recurses into nested LinearLayouts. An ImageButton is also an
     * ImageView, so both of those branches run for it. Views outside the four checked types are
     * left untouched.
     */
    private void setLayoutEnabled(LinearLayout layout, boolean enable) {
        for(int i = 0; i < layout.getChildCount(); i++) {
            View item = layout.getChildAt(i);
            if(item instanceof TextView) {
                ((TextView)item).setEnabled(enable);
            }
            if(item instanceof ImageView) {
                ((ImageView)item).setEnabled(enable);
                ((ImageView)item).setClickable(enable);
            }
            if(item instanceof  ImageButton) {
                ((ImageButton)item).setEnabled(enable);
                ((ImageButton)item).setClickable(enable);
            }
            if(item instanceof LinearLayout) {
                ((LinearLayout)item).setEnabled(enable);
                ((LinearLayout)item).setClickable(enable);
                setLayoutEnabled((LinearLayout)item, enable);
            }
        }
    }
}
