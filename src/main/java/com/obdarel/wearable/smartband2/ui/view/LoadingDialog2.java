/*
 * Builds a centered, non-cancelable progress dialog from a layout holding a tip text view and a
 * round progress bar, and lets callers update its text, maximum and progress through chained
 * setters. showProgress must run first: it creates a fresh dialog and stores it in the shared
 * static field that every setter returns, and showing it is left to the caller.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class LoadingDialog2 extends Dialog {
	/**
	 * Overwritten on each showProgress call, so it holds only the most recently built dialog.
	 */
	private static LoadingDialog2 instance = null;

	public LoadingDialog2(Context context, int theme) {
		super(context, theme);
	}

	public static  LoadingDialog2 showProgress(Context context) {
		instance = new LoadingDialog2(context, R.style.CustomProgressDialog);
		instance.setContentView(R.layout.wallpaper_applying_dialog);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		instance.setCancelable(false);
		
		return instance;
	}
	  
	/**
	 * Acts on this dialog's own view and returns the shared instance for chaining; a missing view
	 * is skipped silently.
	 */
	public LoadingDialog2 setMessage(String strMessage) {
	    TextView tvMsg = (TextView) findViewById(R.id.tipTextView);
	    if (tvMsg != null) {
	      tvMsg.setText(strMessage);
	    }
	    
	    return instance;
	  }
	
	/**
	 * As with setMessage, a layout without the round progress bar turns this into a no-op.
	 */
	public LoadingDialog2 setMaxProgress(int progress) {
		RoundProgressBar progressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
		if(progressBar != null){
		    progressBar.setMax(progress);
		}
		return instance;
	}
	
	public LoadingDialog2 setProgress(int progress) {
		RoundProgressBar progressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
		if(progressBar != null){
		    progressBar.setProgress(progress);
		}
		return instance;
	}
}
