package com.obdarel.wearable.smartband2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.ui.activities.CloudLoginActivity;
import com.obdarel.wearable.smartband2.ui.activities.CloudThirdWebActivity;

/**
 * WeChat sign-in entry. CloudLoginFragment starts it with the provider "type" and its
 * "parent_tag" and finishes itself. The sign-in runs on the account center's third-party page
 * (CloudThirdWebActivity); CloudLoginActivity is then started again with previous_tag and, after a
 * successful sign-in, the login JSON in "body".
 */
public class WXEntryActivity extends Activity {
    private static final String TAG = "WXEntryActivity";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int REQUEST_THIRD_PARTY_LOGIN = 0;

    private String parentTag;

    public static boolean isWeChatInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        parentTag = intent.getStringExtra("parent_tag");
        if (savedInstanceState == null) {
            int type = intent.getIntExtra("type", 3);
            Intent webIntent = new Intent(this, CloudThirdWebActivity.class);
            webIntent.putExtra("url", CloudRequest.THIRD_PARTY_LOGIN_URL + "?type=" + type);
            startActivityForResult(webIntent, REQUEST_THIRD_PARTY_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_THIRD_PARTY_LOGIN) {
            return;
        }
        Intent loginIntent = new Intent(this, CloudLoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        loginIntent.putExtra("previous_tag", parentTag);
        // the login screen handles the body only when the sign-in page returned one
        if (resultCode == RESULT_OK && data != null) {
            String body = data.getStringExtra("body");
            if (body != null && !body.isEmpty()) {
                loginIntent.putExtra("body", body);
            }
        }
        Log.d(TAG, "relaunch login, has body: " + loginIntent.hasExtra("body"));
        startActivity(loginIntent);
        finish();
    }
}
