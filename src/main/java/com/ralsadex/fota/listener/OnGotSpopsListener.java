/*
 * Callback interface that receives a batch of Spop values in one call.
 */
package com.ralsadex.fota.listener;

import com.ralsadex.fota.misc.Spop;

import java.util.List;

public interface OnGotSpopsListener {
	public void onGotSpops(List<Spop> spops);
}
