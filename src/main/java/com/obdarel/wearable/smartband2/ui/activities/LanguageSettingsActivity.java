/*
 * Shows the languages the band supports, lets the user pick one, and sends the choice to the band.
 * onCreate builds the rows from LanguageUtil.LANGUAGES, filtered by the "language_list" intent
 * extra, and marks the saved language. It also wires up the list, the back button and the letter
 * slide bar. When a row is tapped and the Bluetooth state reads 12, the choice is stored in
 * WearableSettings and sent as a SYNC_SETTINGS_LANGUAGE command, and the screen closes; in any
 * other state a dialog offers to open WatchActivity. Slide-bar letters scroll to the first
 * matching row and flash the letter in an overlay that a delayed task on the shared handler hides.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageSettingsActivity extends Activity implements
		LanguageSlideBar.LetterChangeListener {

	private ListView languageList;

	private WearableSettings settings;

	private CheckListAdapter adapter;

	/**
	 * Rows shown in the list, each a map with the single key "item_text". The adapter, the click
	 * handler and the letter lookup all index into this list, so its order is the on-screen order.
	 */
	private List<Map<String, Object>> items;

	private SettingsSyncManager watchManager;

	private TextView letterView;

	private LanguageSlideBar slideBar;

	/**
	 * First column of each LanguageUtil.LANGUAGES row, in that order; it must be filled before
	 * buildItems runs.
	 */
	private String[] languageNames;

	/**
	 * One shared instance, so removeCallbacks in onTouchingLetterChanged cancels the same task
	 * that was posted earlier.
	 */
	private HideLetterTask hideLetterTask = new HideLetterTask();

	private ImageButton backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list_language);

		BleCmdManager.getInstance();

		settings = WearableSettings.getInstance(this);
		watchManager = SettingsSyncManager.getInstance(this);

		languageList = (ListView) findViewById(R.id.language_list);

		Intent i = getIntent();

		String[] supportLanguages = i.getStringArrayExtra("language_list");

		// Must run before buildItems, which reads languageNames.
		initLanguageNames();

		items = buildItems(supportLanguages);

		adapter = new CheckListAdapter(this, items);

		languageList.setAdapter(adapter);

		// Highlights the saved language; if no row matches, the index passed is items.size().
		adapter.setSelectedPosition(findCurrentLanguageIndex());

		languageList.setVerticalScrollBarEnabled(false);
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != -1) {
					// 12: band connected
					if (BleStateManager.getInstance().getBleState() == 12) {
						adapter.setSelectedPosition(position);
						adapter.notifyDataSetChanged();

						String lang = items.get(position).get("item_text")
								.toString();

						settings.setLanguage(lang);
						// Sends the language's dial code rather than its display name, encoded by
						// String.getBytes() with the platform default charset.
						byte[] data = LanguageUtil.getDialCodeByName(lang)
								.getBytes();
						Logger.logBytes("LanguageSettingsActivity", data);
						CommandManager.getInstance().sendCommand(
								CommandProtocol.Command.SYNC_SETTINGS_LANGUAGE,
								data, new CommandManager.ResultCallback() {

									@Override
									public void onResult(long main) {
									}

									@Override
									public void onResultCode(long result,
											int resultCode) {
									}
								});
						// Closes right after the command is queued; the empty callbacks mean its
						// outcome is neither awaited nor reported.
						finish();
					} else {
						showConnectDialog(LanguageSettingsActivity.this);
					}
				}
			}
		});

		backButton = (ImageButton) findViewById(R.id.language_on_smartband2_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		slideBar = (LanguageSlideBar) findViewById(R.id.slidebar);
		slideBar.setOnTouchingLetterChangedListener(this);
		letterView = (TextView) findViewById(R.id.tvLetter);
		letterView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Scans the rows in order, comparing each row's text with the saved language, and returns the
	 * first matching index, or items.size() when nothing matches.
	 */
	private int findCurrentLanguageIndex() {
		int index = 0;
		while (index < items.size()) {
			if (items.get(index).get("item_text").toString()
					.equals(settings.getLanguage().toString())) {
				break;
			}
			index++;
		}
		return index;
	}

	private void initLanguageNames() {
		languageNames = new String[LanguageUtil.LANGUAGES.length];
		for (int i = 0; i < LanguageUtil.LANGUAGES.length; i++) {
			languageNames[i] = LanguageUtil.LANGUAGES[i][0];
		}
	}

	public List<Map<String, Object>> buildItems(String[] supportLanguages) {

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		// Keeps LANGUAGES order and keeps only names equal, case-sensitively, to an entry of the
		// extra; a null or empty extra shows every language. For example, LANGUAGES names A, B, C
		// and an extra of C, A give rows A, C. Duplicate entries in the extra add no extra rows.
		if (supportLanguages != null && supportLanguages.length > 0) {
			for (int i = 0; i < languageNames.length; i++) {
				boolean support = false;
				for (String language : supportLanguages) {
					if (languageNames[i].equals(language)) {
						support = true;
						break;
					}
				}
				if (support) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("item_text", languageNames[i].toString());
					items.add(item);
				}
			}
		} else {
			for (int i = 0; i < languageNames.length; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("item_text", languageNames[i].toString());
				items.add(item);
			}
		}

		return items;
	}

	private void showConnectDialog(final Context context) {
		// The message fills the connect-text placeholder with the lowercased language-setting
		// label. The negative button's empty listener just lets the dialog close.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(
						context.getResources()
								.getString(
										R.string.smartband_setting_wallpaper_connect_title))
				.setMessage(
						context.getResources().getString(
								R.string.smartband_setting_wallpaper_connect_context,
								context.getResources()
										.getString(
												R.string.smartband_settings_language_set)
										.toLowerCase()))
				.setPositiveButton(
						R.string.smartband_setting_wallpaper_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										LanguageSettingsActivity.this,
										WatchActivity.class);
								startActivity(intent);
							}

						})
				.setNegativeButton(
						R.string.smartband_setting_wallpaper_later,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		builder.create().show();
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// A result equal to items.size() means no row starts with the letter, so the touch is
		// ignored and the overlay is left as it is.
		if (getPositionForLetter(s) < items.size()) {
			int position = getPositionForLetter(s);
			languageList.setSelection(position);
			letterView.setText(s);
			letterView.setVisibility(View.VISIBLE);
			// 延迟500毫秒后执行，让overlay为不可见
			handler.removeCallbacks(hideLetterTask);
			handler.postDelayed(hideLetterTask, 500);
		}
	}

	public int getPositionForLetter(String letter) {
		// Indexes the filtered items shown in the list. When no row starts with the letter, it
		// returns items.size().
		int position;
		// Case-sensitive prefix match over the rows in order. With rows Alpha, Beta, Bravo, the
		// letter "B" gives 1 and "b" gives 3.
		for (position = 0; position < items.size()
				&& !items.get(position).get("item_text").toString().startsWith(letter); position++) {
		}
		return position;
	}

	private class HideLetterTask implements Runnable {

		@Override
		public void run() {
			// Uses GONE, whereas onCreate starts the overlay as INVISIBLE; in both cases it is no
			// longer shown.
			letterView.setVisibility(View.GONE);
		}

	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that constructs the activity,
	 * and the hide task runs on that thread.
	 */
	private Handler handler = new Handler() {

	};

}
