/*
 * Edits the profile name: the field starts with the name from ProfilePrefs, a TextWatcher cuts
 * input to a weighted length of 16, and a message posted to messageHandler opens the soft keyboard
 * half a second after onCreate. Save stores the value from StringUtil.trimSpaces only when it is
 * not empty, sets the profile-name flag in CloudLoginPrefs and finishes with RESULT_OK. Cancel
 * finishes without saving, and the clear button empties the field.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class ProfileNameActivity extends Activity {

    private ProfilePrefs profilePrefs;
    private EditText nameInput;
    private ImageView cancelButton;
    private ImageView saveButton;
    private ImageView clearButton;
    private Toast toast;

    private String currentName;

    /**
     * Created with the activity on the main thread; message 61606 asks the InputMethodManager to
     * show the keyboard for nameInput. Other codes do nothing, and any exception is printed and
     * ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.info("ProfileNameActivity", "handleMessage " + msg.what);
            try {
                switch (msg.what) {
                    case 61606: {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nameInput, 0);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * onTextChanged stores the whole new text, and afterTextChanged replaces the field only when
     * truncation shortened it. The setText call fires this watcher again, but that pass finds the
     * text within the limit and stops.
     */
    private TextWatcher nameWatcher = new TextWatcher() {

        private String lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastText = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(lastText)) {
                String result = truncateToLimit(lastText);
                if (!TextUtils.isEmpty(result) && !result.equals(lastText)) {
                    nameInput.setText(result);
                    // Puts the cursor at the end of the shortened text.
                    nameInput.setSelection(result.length());
                }
            }
        }

    };

    /**
     * Weighted length: each char that encodes to 3 UTF-8 bytes counts 2, and any other char counts
     * 1. It returns the prefix before the char that first pushes the total past 16. With 9
     * three-byte chars, the total after 8 is 16 and the 9th makes 18, so 8 chars remain; 17 ASCII
     * letters are cut to 16.
     */
    private String truncateToLimit(String string) {
        int length = string.length();
        int unicodeNum = 0;
        String temp;
        for (int i = 0; i < length; i++) {
            temp = string.substring(i, i + 1);
            try {
                if (temp.getBytes("utf-8").length == 3) {// three-byte UTF-8 characters count double
                    unicodeNum += 2;
                } else {
                    unicodeNum += 1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (unicodeNum > 16) {
                return string.substring(0, i);
            }
        }
        return string;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_name);

        profilePrefs = ProfilePrefs.getInstance(ProfileNameActivity.this);
        nameInput = (EditText) findViewById(R.id.edit_profile_name);
        currentName = profilePrefs.getName(getResources().getString(R.string.str_null));
        nameInput.setText(currentName);
        nameInput.setSelection(currentName.length());
        nameInput.addTextChangedListener(nameWatcher);

        clearButton = (ImageView) findViewById(R.id.cancel_editor_button);
        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        saveButton = (ImageView) findViewById(R.id.set_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
            	finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });
        // Posts the keyboard request to run 500 ms after onCreate instead of showing the keyboard
        // at once.
        messageHandler.sendEmptyMessageDelayed(61606, 500);
    }

    @Override
    public void onResume() {
        Logger.info("ProfileNameActivity", "---onResume---");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void saveName() {
        String text = nameInput.getText().toString();
        Logger.info("edittest", "save username : " + text);
        // Whitespace-only input counts as empty and is rejected with a toast; one Toast instance
        // is reused, with only its text updated.
        if (text == null || text.equals("") || StringUtil.trimSpaces(text).equals("")) {
            Logger.debug("edittest", "username is empty");
            if (toast == null) {
                toast = Toast.makeText(this, getString(R.string.Usernameisnull), Toast.LENGTH_SHORT);
            } else {
                toast.setText(getString(R.string.Usernameisnull));
            }
            toast.show();
        } else {
            Logger.debug("edittest", "username is not empty");
            // The trimmed text is stored, not the raw input.
            String trimed = StringUtil.trimSpaces(text);
            profilePrefs.setName(trimed);
            CloudLoginPrefs.getInstance(this).setProfileNameFlag(true);
            // Returns RESULT_OK with no data; cancel calls finish without setResult, so the caller
            // gets RESULT_CANCELED.
            setResult(RESULT_OK, null);
            finish();
        }
    }

}
