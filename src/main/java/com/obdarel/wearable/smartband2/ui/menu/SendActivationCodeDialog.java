/*
 * Shows a modal dialog that collects a captcha answer, whose send button runs the caller's
 * listener. The constructor inflates the layout, sets the width from a dimension resource and
 * starts the send button unclickable. A TextWatcher makes the button clickable once the field
 * holds any text and turns it off again when the field is emptied. Tapping the captcha image, or
 * calling refreshCaptcha, asks CloudSessionUtil.fetchCaptchaKey for a new image, which comes back
 * through the handler. The caller's listener reads the typed answer through getImageCode.
 */
package com.obdarel.wearable.smartband2.ui.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSessionUtil;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

public class SendActivationCodeDialog extends Dialog {

    private final String tag = "SendActivationCodeDialog";
    private EditText imageCodeEdit;
    private ImageView captchaImageView;
    private Button sendCodeButton;
    private Context context;

    /**
     * The listener goes on the send button only; nothing here dismisses the dialog after a tap,
     * and taps outside it do not cancel it.
     */
    public SendActivationCodeDialog(Context context, android.view.View.OnClickListener onclickListener) {
        super(context, R.style.DefaultDialogStyle);
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.setContentView(R.layout.layout_dialog_send_activationcode);
        getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = context.getResources().getDimensionPixelSize(R.dimen.verification_dialog_width);
        getWindow().setAttributes(lp);
        imageCodeEdit = (EditText) findViewById(R.id.image_code_ed);
        imageCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // Any non-empty text, even one character, enables sending; refreshCaptcha's
            // setText("") also passes through here and turns the button off.
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    enableSendButton();
                } else {
                    disableSendButton();
                }
            }
        });
        captchaImageView = (ImageView) findViewById(R.id.captcha_image_view);
        captchaImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the tap does nothing and the current image stays.
                if(NetworkUtil.isNetworkConnected(context)) {
                    CloudSessionUtil.fetchCaptchaKey(handler);
                }
            }
        });

        sendCodeButton = (Button) findViewById(R.id.bt_senddactcode);
        sendCodeButton.setOnClickListener(onclickListener);
        // Starts unclickable, so the caller's listener cannot fire before an answer is typed.
        sendCodeButton.setClickable(false);
    }

    private void enableSendButton() {
        sendCodeButton.setClickable(true);
        sendCodeButton.setBackgroundResource(R.drawable.button_blue);
        sendCodeButton.setTextColor(context.getResources().getColor(android.R.color.white));
    }

    private void disableSendButton() {
        sendCodeButton.setClickable(false);
        sendCodeButton.setBackgroundResource(R.color.transparent);
        sendCodeButton.setTextColor(context.getResources().getColor(R.color.color_hint_content_text));
    }

    public String getImageCode() {
        return imageCodeEdit.getText().toString();
    }

    /**
     * Returns early if the views are not set. Otherwise it clears the answer, which also turns off
     * the send button, and blanks the image before fetching, so the old picture is not left
     * showing; offline, the image stays blank.
     */
    public void refreshCaptcha() {
        if (context == null || imageCodeEdit == null || captchaImageView == null)
            return;
        imageCodeEdit.setText("");
        captchaImageView.setImageBitmap(null);
        if(NetworkUtil.isNetworkConnected(context)) {
            CloudSessionUtil.fetchCaptchaKey(handler);
        }
    }

    /**
     * Initialized before the constructor body runs, so the click listener above already has a
     * non-null handler; the no-argument Handler uses the creating thread's Looper, so the image is
     * set on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only this one message code is handled; msg.obj is cast to Bitmap, and every other
            // message goes straight to super.handleMessage.
            switch (msg.what) {
                // captcha image received
                case 4369:
                    if (captchaImageView != null) {
                        captchaImageView.setImageBitmap((Bitmap) msg.obj);
                        Log.d(tag, "Handler()=>check img_id:" + CloudRequest.captchaKey);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
