/*
 * Keeps the Google Fit account details in one private preferences file: an email, an access token,
 * a refresh token, a flag for whether the token was uploaded, and a check time. One lazily created
 * shared instance holds the preferences and a single editor. Each setter writes one key and
 * commits at once, and each getter reads that key with a default. It also offers a dialog that
 * sends the user back to GoogleFitActivity to reconnect.
 */
package com.obdarel.wearable.smartband2.googleFit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class GoogleAccountStore {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private static GoogleAccountStore instance = null;

    private GoogleAccountStore(Context context) {
        // The application context is stored rather than the caller's, so an activity passed in is
        // not held by the singleton's field.
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("move_google_account_info", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized GoogleAccountStore getInstance(Context context) {
        if (instance == null) {
        	Log.i("GoogleFit", "getInstance");
            instance = new GoogleAccountStore(context);
        }
        return instance;
    }

    
    public void setCheckTime(long time) {
		// commit() writes to disk on the calling thread before it returns.
		editor.putLong("CHECK_TIME", time).commit();		
	}
    
    public long getCheckTime() {
		return preferences.getLong("CHECK_TIME",0);
	}
    
    public void setAccountEmail(String email) {
    	editor.putString("ACCOUNT_EMAIL", email).commit();
    }
    
    public String getAccountEmail() {
    	// Returns null when no account has been saved; the two token getters below follow the same
    	// rule.
    	return preferences.getString("ACCOUNT_EMAIL", null);
    }
    
    public void setAccessToken(String accessToken) {
    	editor.putString("ACCESS_TOKEN", accessToken).commit();
    }
    
    public String getAccessToken() {
    	return preferences.getString("ACCESS_TOKEN", null);
    }
    
    public void setRefreshToken(String refreshToken) {
    	editor.putString("REFRESH_TOKEN", refreshToken).commit();
    }
    
    public String getRefreshToken() {
    	return preferences.getString("REFRESH_TOKEN", null);
    }
    
    public void setTokenIsUpload(Boolean isUpload) {
    	editor.putBoolean("TOKEN_IS_UPLOAD", isUpload).commit();
    }
    
    public Boolean isTokenUploaded() {
    	// Returns false until setTokenIsUpload stores true.
    	return preferences.getBoolean("TOKEN_IS_UPLOAD", false);
    }
    
	public void showReconnectDialog(final android.content.Context context) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		Window window = dialog.getWindow();
		// The dialog is shown first because setting the window's content view after show()
		// replaces the standard alert layout that show() installs; findViewById then searches the
		// custom layout.
		dialog.show();

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_reconnect_google_fit, null);
		window.setContentView(view);

		TextView cancelButton = (TextView) window.findViewById(R.id.cancel_button);
		TextView relogin = (TextView) window.findViewById(R.id.reconnect_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				dialog.dismiss();
			}
		});

		relogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(context, GoogleFitActivity.class);
				context.startActivity(loginIntent);
				dialog.dismiss();
			}
		});
	}
    
}
