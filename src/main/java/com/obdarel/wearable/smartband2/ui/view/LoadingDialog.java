/*
 * Builds a centred, themed progress dialog whose image runs a frame animation once the window
 * gains focus.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

public class LoadingDialog extends Dialog {

	private static LoadingDialog loadingDialog = null;
	private Context context = null;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Creates a fresh dialog on each call and keeps it in the static field. The dialog is not
	 * shown here; the caller displays it.
	 */
	public static LoadingDialog show(Context context) {
		loadingDialog = new LoadingDialog(context,	R.style.CustomProgressDialog);

		loadingDialog.setContentView(R.layout.customprogressdialog);
		loadingDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return loadingDialog;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Starts the frame animation of this dialog instance.
		if (loadingDialog == null) {

			return;
		}
		// This assumes the layout's loadingImageView has an AnimationDrawable background; the cast
		// fails otherwise.
		ImageView loadingImageView = (ImageView)findViewById(R.id.loadingImageView);

	   AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getBackground();
	   animationDrawable.start();

	}
}
