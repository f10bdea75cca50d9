/*
 * A serializable pair of a text label and an integer count.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import java.io.Serializable;

public class ItemInfo implements Serializable{

	
	public String label;
	public int count;
}
