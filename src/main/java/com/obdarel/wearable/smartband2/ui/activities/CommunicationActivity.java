/*
 * Screen for choosing how phone calls and messages are forwarded to the wearable: a master switch,
 * incoming-call and message options, a VIP-only mode, shake-to-mute, and a grid of VIP contacts.
 * Every toggle first writes its own flag to WearableSettings and then calls
 * applyNotificationSettings, which derives the effective call and message flags from them. VIP
 * contacts are kept as contact ids; refreshVipList rebuilds the grid from them through addVipItem.
 * saveVipContacts turns those ids into "@name_…@number_…" entries in the calling-contact set.
 * onResume re-reads every setting and checks whether notification-listener access changed while
 * the screen was away.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.notifications.NotificationsListener;
import com.obdarel.wearable.smartband2.notifications.NotificationsManagerClient;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CommunicationActivity extends BasePermissionActivity {
	private ImageButton backButton;

	private LinearLayout communicationSelectLayout;
	private CheckBox incomingCallCheckBox;
	private CheckBox messageCheckBox;
	private Switch notifyOnWatchSwitch;
	private LinearLayout incomingCallLayout;
	private LinearLayout messageLayout;

	private Switch vipOnlySwitch;
	private LinearLayout vipSwitchLayout;

	private Switch shakeToMuteSwitch;
	private LinearLayout shakeToMuteLayout;

	private LinearLayout vipContactsArea;
	private GridLayout vipContactsList;
	private View addVipContactView;
	private ImageButton addVipContactButton;

	private LinearLayout vipContactsContainer;
	private ImageView vipDeleteIcon;
	/**
	 * When true, tapping a VIP item removes it, avatars carry a delete badge, the add tile is
	 * hidden and the delete icon shows no image.
	 */
	private boolean deleteMode;
	private LayoutInflater inflater;
	private int screenWidth;
	
	/**
	 * True only while onResume runs, so the applyNotificationSettings calls it triggers skip the
	 * cloud upload.
	 */
	private boolean resuming = false;
	
	protected Context appContext = null;
	
	/**
	 * statusChanged and mLastStatus carry the notification-listener state from one onResume to the
	 * next; onCreate resets both so the first resume only records the state.
	 */
	private boolean statusChanged = false;
    private int mLastStatus = 1;

	/**
	 * Derives the call and message flags the watch actually uses from the user's choices and
	 * persists them only when they differ from the stored values. Callers must write their own
	 * flag to settings before calling, because everything is read back from WearableSettings.
	 */
	private void applyNotificationSettings() {
		WearableSettings settings = WearableSettings.getInstance(this);
		boolean notifyOn = settings.isNotifyOnWatch();
		boolean incomingCallOn = settings.isIncomingCall();
		boolean messageOn = settings.isMessage();
		boolean onlyVipOn = settings.isCallRemindNone();
		boolean shakeToMuteOn = settings.isShakeToMute();
		
		boolean oldIncomingCall = settings.isCallingAlarmWatchSwitcher();
		boolean oldMessage = settings.isSnsReminder();
		
		// VIP-only forces both channels on, and the master-switch check runs after it, so the
		// master switch wins. Example: notify on, call off, message off, VIP-only on gives call on
		// and message on; the same with notify off gives both off.
		if (onlyVipOn) {
			incomingCallOn = true;
			messageOn = true;
		}
		
		if (!notifyOn) {
			incomingCallOn = false;
			messageOn = false;
		}

		if (oldIncomingCall != incomingCallOn) {
			settings.setCallingAlarmWatchSwitcher(incomingCallOn);
			Logger.info("CommunicationActivity", "setIncomingCallOnWatch:" + oldIncomingCall + "->" + incomingCallOn);
		}
		// Only a change to the message flag is broadcast, so receivers hear about it once per real
		// change, not on every call.
		if (oldMessage != messageOn) {
			settings.setSnsReminder(messageOn);
			Logger.info("CommunicationActivity", "setMessageOnWatch:" + oldMessage + "->" + messageOn);
			Intent intent = new Intent("key_setting_sns_reminder");
			this.appContext.sendBroadcast(intent);
		}
		// Skipped during onResume so that restoring the screen's state does not upload to the
		// cloud; otherwise it runs only for a logged-in user whose profile is set.
		if (!resuming) {
			if(CloudRequest.isLoggedIn() && ProfilePrefs.getInstance(this).isProfileSet()){
				CloudPersonalConfigSync.sendPersonalConfigToCloud(this);
			}
		}
	}
	
	/**
	 * Binds every control and wires its listener, picks the VIP grid shape from the screen width,
	 * inflates the reusable add tile and builds the VIP grid once. The control states themselves
	 * are filled in by onResume.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_communication);
		statusChanged = false;
		mLastStatus = 1;
		inflater = LayoutInflater.from(this);
		this.appContext=getApplicationContext();
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		// Width in pixels, used below to choose the VIP grid's column count.
		screenWidth = screenSize.x;

		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommunicationActivity.this.finish();
			}
		});
		Intent intent = getIntent();
		// Defaults to showing the back button here, while onNewIntent defaults to hiding it.
		boolean needShowBackKey = intent.getBooleanExtra("show_back_key", true);
		if (needShowBackKey) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}

		communicationSelectLayout = (LinearLayout) findViewById(R.id.communication_select_layout);

		notifyOnWatchSwitch = (Switch) findViewById(R.id.notify_on_watch_switch);
		// This also fires when onResume calls setChecked with a different value. The whole option
		// block is enabled or disabled recursively to match the switch.
		notifyOnWatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				WearableSettings.getInstance(CommunicationActivity.this).setNotifyOnWatch(isChecked);

				setLinearChildrenEnabled(communicationSelectLayout, isChecked);
				applyNotificationSettings();
			}
		});

		incomingCallCheckBox = (CheckBox) findViewById(R.id.incoming_call_on_watch_checkbox);
		messageCheckBox = (CheckBox) findViewById(R.id.message_on_watch_checkbox);

		incomingCallLayout = (LinearLayout) findViewById(R.id.incoming_call_on_watch);
		// The row, not the checkbox, handles the tap: it flips the checkbox and saves the flag
		// before applyNotificationSettings reads it back.
		incomingCallLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
				boolean isChecked = !incomingCallCheckBox.isChecked();
				incomingCallCheckBox.setChecked(isChecked);

				settings.setIncomingCall(isChecked);
				applyNotificationSettings();
			}
		});
		messageLayout = (LinearLayout) findViewById(R.id.message_on_watch);
		messageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
				boolean isChecked = !messageCheckBox.isChecked();
				// Messages can only be forwarded when this app's notification listener has access.
				// Turning the option on without access opens a dialog that offers the system
				// listener settings and saves nothing.
				boolean isEnabled = NotificationsManagerClient.isNotificationListenerEnabled(
						CommunicationActivity.this, NotificationsListener.class.getName());
				if (isChecked && !isEnabled){
					Builder ad = new Builder(CommunicationActivity.this);
					ad.setCancelable(false);
					ad.setTitle(R.string.setting_notifications_Listener_dialog_title);
					ad.setMessage(R.string.setting_notifications_Listener_dialog_content);
					String cancel = getResources().getString(
							R.string.setting_notifications_Listener_dialog_nexttime);
					ad.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});

					String ok = getResources().getString(R.string.setting_notifications_Listener_dialog_ok);
					ad.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
							 startActivity(intent);
						}
					});
					AlertDialog dialog = ad.create();
					dialog.show();
				}
				// Saves the new state only if access is granted or the option is being turned off.
				// Example: off, no access, tap: dialog shown, checkbox stays off; onResume later
				// turns it on if access was granted meanwhile.
				if(isEnabled || !isChecked){
					settings.setMessage(isChecked);
					messageCheckBox.setChecked(isChecked);

					applyNotificationSettings();
				}
			}
		});

		vipSwitchLayout = (LinearLayout) findViewById(R.id.communication_only_VIP_switch_layout);
		vipOnlySwitch = (Switch) findViewById(R.id.communication_only_VIP_switch);
		vipSwitchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);

				HashSet<String> callingContacts = (HashSet<String>) settings.getCommVipContactIds();
				if (callingContacts == null) {
					callingContacts = new HashSet<String>();
				}

				// VIP-only cannot be switched on while no VIP contact is stored, but it can always
				// be switched off.
				if (callingContacts.isEmpty() && !vipOnlySwitch.isChecked()) {
					Toast.makeText(CommunicationActivity.this, getResources().getString(R.string.add_vip_contacts_only), Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				// The new state is the inverse of the stored setting, not of the switch's current
				// look.
				boolean isChecked = !settings.isCallRemindNone();
				boolean isEnabled = NotificationsManagerClient.isNotificationListenerEnabled(
						CommunicationActivity.this, NotificationsListener.class.getName());
				// Same listener-access gate and dialog as the message row: turning VIP-only on
				// without access saves nothing.
				if (isChecked && !isEnabled){
					Builder ad = new Builder(CommunicationActivity.this);
					ad.setCancelable(false);
					ad.setTitle(R.string.setting_notifications_Listener_dialog_title);
					ad.setMessage(R.string.setting_notifications_Listener_dialog_content);
					String cancel = getResources().getString(
							R.string.setting_notifications_Listener_dialog_nexttime);
					ad.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});

					String ok = getResources().getString(R.string.setting_notifications_Listener_dialog_ok);
					ad.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
							 startActivity(intent);
						}
					});
					AlertDialog dialog = ad.create();
					dialog.show();
				}
				if(isEnabled || !isChecked){
					settings.setCallRemindNone(isChecked);
					vipOnlySwitch.setChecked(isChecked);
					applyNotificationSettings();
				}
				applyNotificationSettings();
			}
		});

		shakeToMuteSwitch = (Switch) findViewById(R.id.communication_shake_to_mute_switch);
		shakeToMuteLayout = (LinearLayout) findViewById(R.id.communication_shake_to_mute_switch_layout);
		// The row only flips the switch; saving and the device sync happen in the switch's own
		// listener, so row taps and direct switch taps take the same path.
		shakeToMuteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
				boolean isChecked = !shakeToMuteSwitch.isChecked();
				shakeToMuteSwitch.setChecked(isChecked);

				applyNotificationSettings();
			}
		});
		// Also fires from onResume when the stored value differs from the switch, so the BLE sync
		// broadcast can be sent even while resuming.
		shakeToMuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton	buttonView, boolean isChecked) {
				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
				
				settings.setShakeToMute(isChecked);
				applyNotificationSettings();
				// Asks the BLE layer to push the shake-to-mute setting to the device, naming the
				// setting by its command code.
				Intent bleIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
				bleIntent.putExtra("extra.sync.event.id",CommandProtocol.Command.SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL.code);
				sendBroadcast(bleIntent);
			}
		});

		vipContactsContainer = (LinearLayout) findViewById(R.id.VIP_contacts_area);
		vipDeleteIcon = (ImageView) findViewById(R.id.vip_contact_del);
		deleteMode = false;

		// Toggling delete mode rebuilds the whole grid, because click listeners, badges and the
		// add tile all depend on the mode.
		vipDeleteIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteMode = !deleteMode;
				refreshVipList();
			}
		});

		vipContactsList = (GridLayout) findViewById(R.id.VIP_contacts_list);
		Log.d("CommunicationActivity", "screen:" + screenWidth);
		// Below 720 px the grid is 4 columns by 3 rows, otherwise 5 columns by 2 rows.
		if (screenWidth < 720) {
			vipContactsList.setColumnCount(4);
			vipContactsList.setRowCount(3);
		} else {
			vipContactsList.setColumnCount(5);
			vipContactsList.setRowCount(2);
		}
		vipContactsArea = (LinearLayout) findViewById(R.id.VIP_contacts_area);
		// Inflated once and reused: refreshVipList removes it with all other views and appends it
		// again when there is room.
		addVipContactView = inflater.inflate(R.layout.add_vip_contact_view, null, false);
		addVipContactButton = (ImageButton) addVipContactView.findViewById(R.id.add_VIP_contact_button);
		addVipContactButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommunicationActivity.this, AddVipContactsActivity.class);
				startActivity(intent);
			}
		});

		refreshVipList();
	}

	/**
	 * Inflates one grid item for a contact id and appends it to the grid; returns false, adding
	 * nothing, when the Contacts provider has no row for that id, so the caller can drop the stale
	 * id. The selection is built by string concatenation, so key must be a raw contact _id value.
	 */
	private boolean addVipItem(String key) {
		boolean valid = true;
		final View vipItem = inflater.inflate(R.layout.selected_vip_contact_item, null, false);
		final TextView vipContactName = (TextView) vipItem
				.findViewById(R.id.vip_contact_name);
		final ImageView vipContactAvatar = (ImageView) vipItem
				.findViewById(R.id.vip_contact_avatar);

		ContentResolver cr = vipItem.getContext().getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI }, "_id = " + key, null, null);
		if (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			String thumb = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));

			// The circular avatar is built synchronously on the calling thread; a saved thumbnail
			// file may replace it later.
			loadContactAvatar(vipContactAvatar, thumb);

			if (cursor != null) {
				cursor.close();
			}

			vipItem.setTag(key);
			vipContactName.setText(name);

			if (deleteMode) {
				vipItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabling the view first stops a second tap from running the removal
						// again before the view is gone.
						v.setEnabled(false);
						String key = (String) v.getTag();

						WearableSettings settings = WearableSettings
								.getInstance(CommunicationActivity.this);
						Set<String> callingContacts = settings.getCommVipContactIds();
						if (callingContacts == null) {
							callingContacts = new HashSet<String>();
						}
						// Removes the id and rebuilds the calling-contact entries from what
						// remains. Only this view leaves the grid; the add tile is not restored
						// until the next full refresh.
						callingContacts.remove(key);
						settings.setCommVipContactIds(callingContacts);
						CommunicationActivity.saveVipContacts(CommunicationActivity.this);
						
						vipContactsList.removeView(v);
					}
				});
			}

			// If the app's files directory holds a file named after this id, it is decoded off the
			// UI thread and, when decoding succeeds, replaces the avatar built above without the
			// circular crop.
			if(new File(getFilesDir(), key).exists()) {
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] args) {
						return decodeAvatar((String[]) args);
					}

					@Override
					protected void onPostExecute(Object result) {
						showAvatar((Bitmap) result);
					}

					protected Bitmap decodeAvatar(String... args) {
						String filename = args[0];
						File avatar = new File(getFilesDir(), filename);
						return BitmapFactory.decodeFile(avatar.getAbsolutePath());
					}

					protected void showAvatar(Bitmap bitmap) {
						super.onPostExecute(bitmap);
						if (bitmap != null) {
							vipContactAvatar.setImageBitmap(bitmap);
						}
					}
				}.execute(new String[] { key });
			}
			vipContactsList.addView(vipItem);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			valid = false;
		}
		return valid;
	}

	public static void saveVipContacts(Context contxt) {
		Set<String> contacts = WearableSettings.getInstance(contxt).getCommVipContactIds();
		Set<String> contactsList = new HashSet<String>();
		if(contacts == null){
			Logger.warn("CommunicationActivity", "---contacts is null---");
		}else {
			for (String key : contacts) {
				Cursor cursor = contxt.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						new String[] { Contacts.DISPLAY_NAME },
						"_id = " + key, null, null);
				if (!cursor.moveToNext()) {
					if (cursor != null) {
						cursor.close();
					}
					// The contact no longer exists
					continue;
				}
				String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				if (cursor != null) {
					cursor.close();
				}
	            Cursor phones = contxt.getContentResolver().query(Phone.CONTENT_URI, null,
	            		Phone.CONTACT_ID + " = " + key, null, null);
	            while (phones.moveToNext()) {
	                String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
	    			contactsList.add("@name_" + name.trim() + "@number_" + phoneNumber.trim());
	            }
				if (phones != null && !phones.isClosed()) {
					phones.close();
				}
			}
			WearableSettings.getInstance(contxt).setCallingContactIds(contactsList);
		}
	}
	
	/**
	 * Clears the grid and rebuilds it from the stored VIP ids, then appends the add tile when
	 * there is room. The delete icon's image and enabled state follow deleteMode and whether any
	 * ids exist.
	 */
	private void refreshVipList() {
		if (this.deleteMode == false){
			vipDeleteIcon.setImageResource(R.drawable.delete_enable);
		}else{
			vipDeleteIcon.setImageDrawable(null);
		}
		
		vipContactsList.removeAllViews();
		
		WearableSettings settings = WearableSettings.getInstance(this);
		HashSet<String> callingContacts = (HashSet<String>) settings.getCommVipContactIds();
		if (callingContacts == null) {
			callingContacts = new HashSet<String>();
		}
		
		// With no contacts the icon is disabled, except in delete mode, so the user can still
		// leave delete mode after removing the last contact.
		if (callingContacts.isEmpty() && !this.deleteMode) {
			vipDeleteIcon.setEnabled(false);
			vipDeleteIcon.setClickable(false);
		}else {
			vipDeleteIcon.setEnabled(true);
			vipDeleteIcon.setClickable(true);
		}
		
		// Ids whose contact no longer exists are removed from the set obtained from settings;
		// nothing here writes that set back.
		Iterator<String> it = callingContacts.iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (!addVipItem(key)) {
				it.remove();
			}
		}
		
		// The add tile appears only outside delete mode and below 10 contacts; with exactly 10 ids
		// the grid shows only contacts.
		if (callingContacts.size() < 10 && !deleteMode){
			vipContactsList.addView(addVipContactView);
		}
	}

	/**
	 * Builds a 120×120 px circular avatar from a contact thumbnail URI and sets it on the view.
	 * Any failure to open or decode the URI, including a contact with no thumbnail, falls back to
	 * the bundled default head image.
	 */
	private void loadContactAvatar(ImageView vipContactAvatar, String uri) {
		Bitmap bmp = null;
		InputStream in = null;
		try {
		    in = vipContactAvatar.getContext().getContentResolver()
		                        .openInputStream(android.net.Uri.parse(uri));
		    bmp = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			bmp = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(vipContactAvatar.getResources(), R.drawable.head40_40dp);
		}

		// The canvas is square, using the width for both sides, over a white background. The clip
		// radius is half the smaller side. Example: a 96×128 image gives a 96×96 canvas and radius
		// 48, so the bottom 32 rows are cut off.
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getWidth(),
				Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		Canvas c = new Canvas(output);
		c.drawRect(0, 0, bmp.getWidth(), bmp.getWidth(), paint);

		Path path = new Path();
		float radius;
		if (bmp.getWidth() < bmp.getHeight()) {
			radius = (float)bmp.getWidth()/2;
		} else {
			radius = (float)bmp.getHeight()/2;
		}
		path.addCircle(radius, radius, radius, Path.Direction.CW);
		c.clipPath(path);
		c.drawBitmap(bmp, 0, 0, paint);
		
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStrokeWidth(2);
		// A 2 px white ring drawn over the clipped image.
		c.drawCircle(radius, radius, radius, strokePaint);
		
		// In delete mode the delete badge is scaled into the top-right quarter; for a 96 px canvas
		// that is the rectangle (48, 0, 96, 48).
		if(true == deleteMode) {
			Bitmap halfTrans = BitmapFactory.decodeResource(vipContactAvatar.getResources(), R.drawable.delete_vip);
			Rect from = new Rect(0, 0, halfTrans.getWidth(), halfTrans.getHeight());
			Rect des = new Rect(output.getWidth()/2, 0, output.getWidth(), output.getHeight()/2);
			Canvas overlayCanvas = new Canvas(output);
			overlayCanvas.drawBitmap(halfTrans, from, des, paint);
		}

		// Every avatar ends up 120×120 px whatever the source size, scaled with bitmap filtering
		// and anti-aliasing.
		Bitmap bm = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Canvas scaledCanvas = new Canvas(bm);
		Rect src = new Rect(0, 0, output.getWidth(), output.getHeight());
		Rect dst = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		PaintFlagsDrawFilter fd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		scaledCanvas.setDrawFilter(fd);
		scaledCanvas.drawBitmap(output, src, dst, paint);
		vipContactAvatar.setImageBitmap(bm);
	}

	/**
	 * Restores every control from WearableSettings and reconciles the message option with the
	 * current notification-listener access, then rebuilds the VIP grid. The resuming flag brackets
	 * all of it, so the applyNotificationSettings calls made here skip the cloud upload.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resuming = true;
		WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
		HashSet<String> callingContacts = (HashSet<String>) settings.getCallingContactIds();
		if (callingContacts == null) {
			callingContacts = new HashSet<String>();
		}
		// With no calling-contact entries, VIP-only is forced off before the controls are read.
		if (callingContacts.isEmpty()){
			settings.setCallRemindNone(false);
			vipOnlySwitch.setChecked(false);
		}
		// setChecked runs the switch's listener only when the value actually changes, so this can
		// rewrite settings and re-enable the option block.
		notifyOnWatchSwitch.setChecked(settings.isNotifyOnWatch());
		incomingCallCheckBox.setChecked(settings.isIncomingCall());
		boolean isEnabled = NotificationsManagerClient.isNotificationListenerEnabled(
				CommunicationActivity.this, NotificationsListener.class.getName());
		Log.i("messagelog", "mLastStatus = " + mLastStatus);
		Log.i("messagelog", "isStatusChanged = " + statusChanged);
		// 1: not yet checked, 2: listener enabled, 3: listener disabled
		statusChanged = false;
		// The first resume only records the state. Later resumes set statusChanged when access
		// flipped between granted and denied since the previous resume.
		if(1 == mLastStatus){
			statusChanged = false;
			if (isEnabled) {
				mLastStatus = 2;
			}else {
				mLastStatus = 3;
			}
		}else if(2 == mLastStatus){
			if (!isEnabled) {
				statusChanged = true;
				mLastStatus = 3;
			}
		}else if(3 == mLastStatus){
			if (isEnabled) {
				statusChanged = true;
				mLastStatus = 2;
			}
		}
		Log.i("messagelog", "mLastStatus = " + mLastStatus);
		Log.i("messagelog", "isStatusChanged = " + statusChanged);
		// Without access and without a flip, messages are kept off. After a flip, the message
		// option follows access. Example: the user tapped the message row, took the dialog to
		// system settings and granted access; on return the state goes 3→2, statusChanged is true
		// and messages are turned on.
		if(!statusChanged && 3 == mLastStatus){
			settings.setMessage(false);
			applyNotificationSettings();
		}else if(!statusChanged && 2 == mLastStatus){
			
		}else if(statusChanged){
			if (isEnabled) {
				settings.setMessage(true);
			}else {
				settings.setMessage(false);
			}
			applyNotificationSettings();
		}
		// The controls are refreshed only after the reconciliation above, so they show the final
		// stored values.
		messageCheckBox.setChecked(settings.isMessage());
		vipOnlySwitch.setChecked(settings.isCallRemindNone());
		shakeToMuteSwitch.setChecked(settings.isShakeToMute());
		setLinearChildrenEnabled(communicationSelectLayout, settings.isNotifyOnWatch());
		refreshVipList();
		resuming = false;
	}

	/**
	 * Recursively enables or disables every child of the layout, descending into nested linear,
	 * relative and grid layouts. Checkboxes and switches are TextView subclasses, so they only
	 * have their enabled state set. An ImageButton matches both image branches; setting the same
	 * values twice is harmless.
	 */
	private void setLinearChildrenEnabled(LinearLayout layout, boolean enabled) {
		View childView = null;
		TextView tv = null;
		ImageView iv = null;
		ImageButton ib = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			childView = layout.getChildAt(i);
			if (childView instanceof TextView) {
				tv = (TextView) childView;
				tv.setEnabled(enabled);
			}
			if (childView instanceof ImageView) {
				iv = (ImageView) childView;
				iv.setEnabled(enabled);
				iv.setClickable(enabled);
			}
			if (childView instanceof ImageButton) {
				ib = (ImageButton) childView;
				ib.setEnabled(enabled);
				ib.setClickable(enabled);
			}
			if (childView instanceof LinearLayout) {
				((LinearLayout) childView).setEnabled(enabled);
				((LinearLayout) childView).setClickable(enabled);
				setLinearChildrenEnabled((LinearLayout) childView, enabled);
			}
			if (childView instanceof RelativeLayout) {
				((RelativeLayout) childView).setEnabled(enabled);
				((RelativeLayout) childView).setClickable(enabled);
				setRelativeChildrenEnabled((RelativeLayout) childView, enabled);
			}
			if (childView instanceof GridLayout) {
				((GridLayout) childView).setEnabled(enabled);
				((GridLayout) childView).setClickable(enabled);
				setGridChildrenEnabled((GridLayout) childView, enabled);
			}
		}
	}

	/**
	 * Same walk for a relative layout; only LinearLayout children are descended into.
	 */
	private void setRelativeChildrenEnabled(RelativeLayout layout, boolean enabled) {
		View childView = null;
		TextView tv = null;
		ImageView iv = null;
		ImageButton ib = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			childView = layout.getChildAt(i);
			if (childView instanceof TextView) {
				tv = (TextView) childView;
				tv.setEnabled(enabled);
			}
			if (childView instanceof ImageView) {
				iv = (ImageView) childView;
				iv.setEnabled(enabled);
				iv.setClickable(enabled);
			}
			if (childView instanceof ImageButton) {
				ib = (ImageButton) childView;
				ib.setEnabled(enabled);
				ib.setClickable(enabled);
			}
			if (childView instanceof LinearLayout) {
				((LinearLayout) childView).setEnabled(enabled);
				((LinearLayout) childView).setClickable(enabled);
				setLinearChildrenEnabled((LinearLayout) childView, enabled);
			}
		}
	}

	/**
	 * Same walk for a grid layout; only LinearLayout children are descended into.
	 */
	private void setGridChildrenEnabled(GridLayout layout, boolean enabled) {
		View childView = null;
		TextView tv = null;
		ImageView iv = null;
		ImageButton ib = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			childView = layout.getChildAt(i);
			if (childView instanceof TextView) {
				tv = (TextView) childView;
				tv.setEnabled(enabled);
			}
			if (childView instanceof ImageView) {
				iv = (ImageView) childView;
				iv.setEnabled(enabled);
				iv.setClickable(enabled);
			}
			if (childView instanceof ImageButton) {
				ib = (ImageButton) childView;
				ib.setEnabled(enabled);
				ib.setClickable(enabled);
			}
			if (childView instanceof LinearLayout) {
				((LinearLayout) childView).setEnabled(enabled);
				((LinearLayout) childView).setClickable(enabled);
				setLinearChildrenEnabled((LinearLayout) childView, enabled);
			}
		}
	}

	private String buildVipKey(String name, String number) {
		return new StringBuilder("@name_").append(name.trim())
				.append("@number_").append(number.trim()).toString();
	}

	/**
	 * Copies the thumbnail behind a content URI into the temporary file ".thumbnail" in the app's
	 * files directory, then renames it to the key with '/' replaced by '_'. A URI that cannot be
	 * opened is logged and nothing is written. Errors during the copy are only logged, and the
	 * rename still runs on whatever was written.
	 */
	private void copyThumbnail(String thumb, String key) {
		AssetFileDescriptor file = null;
		try {
			Uri uri = Uri.parse(thumb);
			file = getContentResolver().openAssetFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = file.getFileDescriptor();
			if (fileDescriptor != null) {
				FileInputStream input = new FileInputStream(fileDescriptor);
				FileOutputStream output = openFileOutput(".thumbnail", Context.MODE_PRIVATE);
				
				int byteCount = 0;
				byte[] buf = new byte[4096];
				try {
					while ((byteCount = input.read(buf, 0, buf.length)) != -1) {
						output.write(buf, 0, byteCount);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (output != null) {
						try {
							output.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			File avatar = new File(getFilesDir(), ".thumbnail");
			avatar.renameTo(new File(getFilesDir(), key.replace('/', '_')));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Activity.RESULT_OK == resultCode && requestCode == 1) {
			Uri uri = data.getData();
			if (uri == null) {
				addVipContactButton.setEnabled(true);
				return;
			}

			Cursor cursor = managedQuery(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
				String number = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
				String key = buildVipKey(name, number);
				String thumb = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI));

				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);

				HashSet<String> callingContacts = (HashSet<String>) settings.getCallingContactIds();
				if (callingContacts == null) {
					callingContacts = new HashSet<String>();
				}

				// A duplicate key shows the "already added" toast, and a set of exactly 10 shows
				// the limit toast; neither changes the set.
				if (!callingContacts.contains(key) && callingContacts.size() < 10) {
					callingContacts.add(key);

					if (thumb != null) {
						copyThumbnail(thumb, key);
					}

					// The set is written by the background task, so persistence finishes after
					// this method has returned.
					final Set<String> contacts = callingContacts;
					new AsyncTask<HashSet<String>, Void, Void>() {
						@Override
						protected Void doInBackground(HashSet<String>... args) {
							return saveContacts(args);
						}

						@Override
						protected void onPostExecute(Void result) {
							onSaveDone(result);
						}

						protected Void saveContacts(HashSet<String>... contacts) {
							WearableSettings.getInstance(CommunicationActivity.this).setCallingContactIds(contacts[0]);
							return null;
						}

						protected void onSaveDone(Void result) {
							super.onPostExecute(result);
							runOnUiThread(new Runnable() {
								@Override public void run() {
									addVipContactButton.setEnabled(true);
								}
							});
						}
					}.execute((HashSet<String>) contacts);

					addVipItem(key);

					// Shows the add button only while the calling set is below the 10-entry limit.
					if (callingContacts != null) {
						if (callingContacts.size() < 10) {
							addVipContactButton.setVisibility(View.VISIBLE);
						} else {
							addVipContactButton.setVisibility(View.GONE);
						}
					} else {
						addVipContactButton.setVisibility(View.GONE);
					}
					// The button is enabled again once the contacts are saved
					return;
				} else {
					if (callingContacts.contains(key)) {
						Toast.makeText(
								CommunicationActivity.this,
								R.string.setting_call_remind_added_vip_contact,
								Toast.LENGTH_SHORT).show();
					} else if (callingContacts.size() == 10) {
						Toast.makeText(
								CommunicationActivity.this,
								R.string.setting_call_remind_vip_list_limit,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			addVipContactButton.setEnabled(true);
		} else {
			addVipContactButton.setEnabled(true);
		}
	}

	/**
	 * Unlike onCreate, a missing extra here hides the back button.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		boolean needShowBackKey = intent.getBooleanExtra("show_back_key", false);
		if (needShowBackKey) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each call resets the Resources to a default Configuration before returning them, so strings
	 * and sizes resolve against defaults, such as a font scale of 1, rather than the device's
	 * current settings.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	// A touch outside the VIP grid leaves delete mode and is consumed
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean isRefresh = false;
		boolean result = false;

		// The grid's top and bottom and the header's bottom, all in screen pixels, decide whether
		// a touch counts as outside the grid.
		int[] rl = new int[2];
		vipContactsList.getLocationOnScreen(rl);
		int top = rl[1];

		int listHeight = vipContactsList.getHeight();
		int bottom = top + listHeight;

		int[] head = new int[2];
		findViewById(R.id.settings_head).getLocationOnScreen(head);
		int head_bottom = head[1] + findViewById(R.id.settings_head).getHeight();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			float y = event.getRawY();
			// Only ACTION_DOWN in delete mode counts: a touch between the header and the grid, or
			// below the grid, leaves delete mode. Touches on the header or on the grid pass
			// through unchanged.
			if (deleteMode && ((y > head_bottom && y < top) || (y > bottom))) {
				deleteMode = !deleteMode;
				isRefresh = true;
				refreshVipList();

				WearableSettings settings = WearableSettings.getInstance(CommunicationActivity.this);
				// Leaving delete mode also switches VIP-only off when no calling-contact entry
				// remains.
				HashSet<String> callingContacts = (HashSet<String>) WearableSettings.getInstance(CommunicationActivity.this).getCallingContactIds();
				if (callingContacts == null) {
					callingContacts = new HashSet<String>();
				}
				if (callingContacts.isEmpty()){
					settings.setCallRemindNone(false);
					vipOnlySwitch.setChecked(false);
					applyNotificationSettings();
				}
			}
			break;
		}
		// A touch that left delete mode is not dispatched to any view, and false is returned for
		// it.
		if (!isRefresh) {
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}

}
