/*
 * Three-page tips pager. The adapter builds one fragment per page, and a page-change listener
 * moves the lit dot among three indicator images. currentIndicator remembers which dot is lit, so
 * only that dot is reset on each change.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

public class HelpTipsActivity extends FragmentActivity {

	private ViewPager pager;
	private PagerAdapter adapter;

	private int currentIndicator = 0;
	/**
	 * There is one indicator per page, so this array's length must match getCount's 3.
	 */
	private static final int[] indicatorIds = { R.id.indicator_0,
			R.id.indicator_1, R.id.indicator_2 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_tips);

		pager = (ViewPager) this.findViewById(R.id.pages);
		adapter = new HelpTipsPagerAdapter(this.getFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Keeps the index inside indicatorIds. The old dot is reset before
				// currentIndicator moves to the new page and that page's dot is lit.
				if (position < 3) {
					((ImageView) HelpTipsActivity.this
							.findViewById(indicatorIds[currentIndicator]))
							.setImageResource(R.drawable.dot_unchoosen);
					currentIndicator = position;
					((ImageView) HelpTipsActivity.this
							.findViewById(indicatorIds[currentIndicator]))
							.setImageResource(R.drawable.dot_choosen);
				}
			}
		});
	}

	private class HelpTipsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

		public HelpTipsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The shared TipPageFragment setting is set to false before each page is built.
			TipPageFragment.setAlternateLayout(false);
			// Page 1 is the band-adjust tip; pages 0 and 2 come from TipPageFragment by position.
			return position == 1 ? new AdjustBandTipFragment() : TipPageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
