/*
 * Shows a swipeable three-page screen: two tip pages, then a cloud login fragment, with a row of
 * three dots marking the current page. The adapter builds each page on demand. The page-change
 * listener moves the highlighted dot, and it hides the dot row once a swipe passes the middle
 * toward the last page. Intent extras decide whether the screen opens on that last page, and they
 * supply the text handed to it.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdarel.wearable.smartband2.R;

public class TipsAndProfileActivity extends android.support.v4.app.FragmentActivity {

    private ViewPager pager;
    private TipsAndProfileActivity.TipsPagerAdapter pagerAdapter;
    private String previousTag;
    private String body;
    /**
     * Index into indicatorIds of the dot currently drawn as chosen; it starts at 0 to match the
     * pager's first page.
     */
    private int selectedIndex = 0;
    /**
     * One dot view per page, so this length has to stay equal to getCount.
     */
    private static final int[] indicatorIds = new int[]{R.id.indicator_0, R.id.indicator_1, R.id.indicator_2};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_and_profile);
        pager = (ViewPager) this.findViewById(R.id.pages);
        this.pagerAdapter = new TipsPagerAdapter(this.getFragmentManager());
        pager.setAdapter(this.pagerAdapter);
        final LinearLayout indicator = (LinearLayout) this.findViewById(R.id.indicator);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Only the swipe between pages 1 and 2 toggles the dots: past halfway (offset
                // above 0.5) they vanish, and dragging back below halfway shows them again.
                if (position == 1) {
                    if (positionOffset > 0.5D) {
                        indicator.setVisibility(View.INVISIBLE);
                    } else {
                        indicator.setVisibility(View.VISIBLE);
                    }
                }

            }

            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The old dot is reset before selectedIndex moves, because the index is the only
                // record of which dot was lit.
                if (position < 3) {
                    ((ImageView) TipsAndProfileActivity.this.findViewById(indicatorIds[selectedIndex])).setImageResource(R.drawable.dot_unchoosen);
                    selectedIndex = position;
                    ((ImageView) TipsAndProfileActivity.this.findViewById(indicatorIds[selectedIndex])).setImageResource(R.drawable.dot_choosen);
                }

            }
        });
        this.previousTag = this.getIntent().getStringExtra("previous_tag");
        this.body = this.getIntent().getStringExtra("body");
        // Arriving with this tag opens straight on page 2, and the dots are hidden here because no
        // swipe past halfway happens to hide them.
        if ("TipsAndProfile".equals(this.previousTag)) {
            pager.setCurrentItem(2);
            indicator.setVisibility(View.INVISIBLE);
        }

    }

    private class TipsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 comes from TipPageFragment and page 1 is AdjustBandTipFragment; page 2 is
            // CloudLoginFragment, built with the same tag and with the body read from the intent.
            return (position == 2 ? new CloudLoginFragment("TipsAndProfile", body) : (position == 1 ? new AdjustBandTipFragment() : TipPageFragment.newInstance(position)));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
