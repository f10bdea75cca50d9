/*
 * Shows the signed-in cloud account and whether a Google Fit account is linked, and lets the user
 * change the password or link and unlink Google Fit. On create it wires the views, builds a
 * spinner dialog and asks CloudSessionUtil to refresh the access token. It passes the inner
 * AccountHandler to that call and to the Google Fit requests, so their outcomes come back as
 * messages handled on the main thread. The handler re-queries the link status, redraws the Google
 * Fit row, shows or hides the spinner, starts a disconnect or forces a logout. The static
 * GoogleAccountStore is read by the click listener, refreshGoogleFitStatus and the handler, and
 * onResume redraws both rows each time the screen returns.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudGoogleFitRequest;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSessionUtil;
import com.obdarel.wearable.smartband2.googleFit.GoogleAccountStore;
import com.obdarel.wearable.smartband2.googleFit.GoogleFitActivity;
import com.obdarel.wearable.smartband2.util.Logger;

public class CloudAccountActivity extends Activity {

    private ImageButton backButton;

    private TextView emailLabel;

    private TextView emailAddress;

    private LinearLayout changePasswordLayout;

    private LinearLayout accountLayout;

    private TextView googleFitLabel;

    private ProgressDialog progressDialog;

    private TextView googleFitAddress;

    /**
     * Created when the activity is constructed, on the main thread, so the no-argument Handler
     * binds to the main looper and exists before onCreate hands it to the token refresh.
     */
    private AccountHandler handler = new AccountHandler();

    /**
     * Static, so every instance shares it, and it is reassigned on each onCreate; it must be set
     * before initGoogleFitViews and onResume read it.
     */
    private static GoogleAccountStore googleFitHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        backButton = (ImageButton) findViewById(R.id.account_back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailLabel = (TextView) findViewById(R.id.account_email_label);
        emailAddress = (TextView) findViewById(R.id.account_email_addr);
        changePasswordLayout = (LinearLayout) findViewById(R.id.account_change_password);
        changePasswordLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openChangePassword();
            }
        });
        googleFitHelper = GoogleAccountStore.getInstance(this);
        progressDialog = new ProgressDialog(this);
        initGoogleFitViews();
        // The token is refreshed first; its reply 26214 re-queries the Google account status.
        CloudSessionUtil.refreshAccessToken(handler);
    }

    @Override
    protected void onDestroy() {
        // Cancelling and then nulling the dialog makes the null checks in the handler skip the
        // dialog for any reply that arrives after destruction.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("CloudAccountActivity", "onResume +++++++++++");
        // The label follows the shape of the user name: an email gets the email label, a phone
        // number the phone label, and anything else the ID label with the change-password row made
        // invisible, which keeps its space in the layout.
        if (CloudRequest.isLoggedIn()) {
            if (CloudLoginFragment.isValidEmail(CloudRequest.getUserName())) {
                emailLabel.setText(getResources().getString(R.string.str_email_label));
            } else if (CloudLoginFragment.isValidPhone(CloudRequest.getUserName())) {
                emailLabel.setText(getResources().getString(R.string.str_phone_label));
            } else {
                emailLabel.setText(getResources().getString(R.string.str_id_label));
                changePasswordLayout.setVisibility(View.INVISIBLE);
            }
            emailAddress.setText(CloudRequest.getUserName());
        }
        // Runs whether or not the user is logged in, so the Google Fit row shows the stored state
        // again after returning from GoogleFitActivity.
        refreshGoogleFitStatus();
    }

    private void openChangePassword() {
        Intent intent = new Intent(this, CloudChangePasswordActivity.class);
        this.startActivity(intent);
    }

    /**
     * Init GoogleFit layout.
     */
    private void initGoogleFitViews() {
        googleFitLabel = (TextView) findViewById(R.id.google_account_email_label);
        googleFitAddress = (TextView) findViewById(R.id.google_account_email_address);
        accountLayout = (LinearLayout) findViewById(R.id.account_layout);
        accountLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no network only a toast is shown; a linked account leads to the disconnect
                // prompt, and an unlinked one opens GoogleFitActivity to link it.
                if (!isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.str_network_no_connection),
                        Toast.LENGTH_SHORT).show();
                } else if (googleFitHelper.isTokenUploaded()) {
                    showDisconnectDialog();
                } else {
                    Intent intent;
                    intent = new Intent(CloudAccountActivity.this, GoogleFitActivity.class);
                    CloudAccountActivity.this.startActivity(intent);
                }
            }
        });
        // Replaces the dialog built in onCreate with one that ignores outside touches and shows a
        // spinner; case 3 of the handler shows it while the disconnect request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getResources().getText(R.string.str_snapshot_waitting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showDisconnectDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final Window window = alertDialog.getWindow();
        // The dialog is shown before its window content is set, because an AlertDialog installs
        // its own layout when first shown and would overwrite a view set earlier.
        alertDialog.show();
        window.setContentView(LayoutInflater.from(getApplicationContext()).inflate(
            R.layout.dialog_disconnect_google_fit_sync, null));
        
        final TextView laterButton = (TextView)window
                .findViewById(R.id.later_button);
        final TextView disconnectButton = (TextView)window
                .findViewById(R.id.disconnect_button);

        laterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });

        disconnectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Posts message 3 rather than calling the request directly, so showing the spinner
                // and starting the disconnect stay together in the handler.
                handler.sendEmptyMessage(3);
                alertDialog.dismiss();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void refreshGoogleFitStatus() {
        // A stored token counts as linked and shows the account email; otherwise the row invites
        // adding an account and the address is removed from the layout with GONE.
        if (googleFitHelper.isTokenUploaded()) {
            googleFitLabel.setText(getText(R.string.string_google_fit_title));
            googleFitAddress.setVisibility(View.VISIBLE);
            googleFitAddress.setText(googleFitHelper.getAccountEmail());
        } else {
            googleFitLabel.setText(getText(R.string.string_add_google_account));
            googleFitAddress.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as any network reports itself connected; false when the service is unavailable
     * or no network info is returned.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager conMangager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMangager == null) {
            return false;
        }

        NetworkInfo[] infos = conMangager.getAllNetworkInfo();
        if (infos != null) {
            for (NetworkInfo networkInfo : infos) {
                if (networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    @SuppressLint("HandlerLeak")
    private class AccountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // The status request is handed this same handler, so its outcome returns here as
            // message 1 or 2.
            case 26214:
                Logger.info("CloudAccountActivity", "MSG_REFRESH_TOKEN_OK");
                CloudGoogleFitRequest
                        .getUserGoogleAccountStatus(googleFitHelper, CloudAccountActivity.this,
                            handler);
                break;
            // Dismisses the spinner only if it is showing, then redraws the Google Fit row from
            // what googleFitHelper now holds.
            case 1:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                refreshGoogleFitStatus();
                break;
            case 3:
                // Shows the spinner only if it is not already up, then sends the disconnect
                // request, whose outcome also comes back to this handler.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                CloudGoogleFitRequest.disconnectGoogleFitSync(googleFitHelper,
                        CloudAccountActivity.this, handler);
                break;
            // Failure path: the spinner is closed, a network-unavailable toast is shown and the
            // row is redrawn, so it keeps showing the stored state.
            case 2:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(),
                    getResources().getText(R.string.download_network_not_available),
                    Toast.LENGTH_SHORT).show();
                refreshGoogleFitStatus();
                break;
            // Logs the event and hands the forced logout to CloudLoginState.
            case 8738:
                Logger.info("CloudAccountActivity", "CloudAccountActivity account force logout");
                CloudLoginState.logout(CloudAccountActivity.this);
            }
        }
    }

}
