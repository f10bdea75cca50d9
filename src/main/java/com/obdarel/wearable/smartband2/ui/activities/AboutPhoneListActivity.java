/*
 * Shows a fixed list of twenty-one supported phone models in the view slots phone_type1 to
 * phone_type21 of the layout, with a back image that closes the screen.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class AboutPhoneListActivity extends Activity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_supported_phone_list);

		// The model names are literal strings, not resources, so they are the same in every
		// locale. Each phone_typeN id must exist in layout_about_supported_phone_list, or
		// findViewById returns null and setText throws.
		TextView tv1 = (TextView)this.findViewById(R.id.phone_type1);
		tv1.setText("LG G3");
		TextView tv2 = (TextView)this.findViewById(R.id.phone_type2);
		tv2.setText("Samsung Galaxy S5");
		TextView tv3 = (TextView)this.findViewById(R.id.phone_type3);
		tv3.setText("HTC One Max");
		TextView tv4 = (TextView)this.findViewById(R.id.phone_type4);
		tv4.setText("HTC One (M8)");
		TextView tv5 = (TextView)this.findViewById(R.id.phone_type5);
		tv5.setText("Motorola Moto G");
		TextView tv6 = (TextView)this.findViewById(R.id.phone_type6);
		tv6.setText("OPPO Find 7");
		TextView tv7 = (TextView)this.findViewById(R.id.phone_type7);
		tv7.setText("HUAWEI Ascend P7");
		TextView tv8 = (TextView)this.findViewById(R.id.phone_type8);
		tv8.setText("NORTHWIND POP S7");
		TextView tv9 = (TextView)this.findViewById(R.id.phone_type9);
		tv9.setText("NORTHWIND HERO 2");
		TextView tv10 = (TextView)this.findViewById(R.id.phone_type10);
		tv10.setText("NORTHWIND HERO 2C");
		TextView tv11 = (TextView)this.findViewById(R.id.phone_type11);
		tv11.setText("NORTHWIND POP M5");
		TextView tv12 = (TextView)this.findViewById(R.id.phone_type12);
		tv12.setText("NORTHWIND PIXI 8");
		TextView tv13 = (TextView)this.findViewById(R.id.phone_type13);
		tv13.setText("NORTHWIND PIXI 7");
		TextView tv14 = (TextView)this.findViewById(R.id.phone_type14);
		tv14.setText("NORTHWIND POP 10");
		TextView tv15 = (TextView)this.findViewById(R.id.phone_type15);
		tv15.setText("NORTHWIND POP D5");
		TextView tv16 = (TextView)this.findViewById(R.id.phone_type16);
		// Slots 16 to 21 hold the iPhone models and slots 1 to 15 hold the other phones in the
		// order shown, so adding a model means adding a view id to the layout and a matching pair
		// of lines here.
		tv16.setText("iPhone 4S");
		TextView tv17 = (TextView)this.findViewById(R.id.phone_type17);
		tv17.setText("iPhone 5");
		TextView tv18 = (TextView)this.findViewById(R.id.phone_type18);
		tv18.setText("iPhone 5C");
		TextView tv19 = (TextView)this.findViewById(R.id.phone_type19);
		tv19.setText("iPhone 5S");
		TextView tv20 = (TextView)this.findViewById(R.id.phone_type20);
		tv20.setText("iPhone 6");
		TextView tv21 = (TextView)this.findViewById(R.id.phone_type21);
		tv21.setText("iPhone 6Plus");

		// The back image shares the cooperator_back id used by the other about screens; tapping it
		// finishes this activity and returns to the previous screen on the back stack.
		ImageView back = (ImageView) findViewById(R.id.cooperator_back);
		back
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
	}

}
