/*
 * Runs a paged tutorial on using the watch, with one page per step, a dot indicator, an animated
 * GIF and an explanation text for the current step. The watch type read at creation sets the
 * layout: type 1 gets ten pages, where page 0 is a band-adjust tip and pages 1 to 9 use stepTexts
 * shifted by one, and any other type gets nine pages drawn from goWatchSteps. The page-change
 * listener drives showExplain and playGif, and the handler freezes each GIF just before it ends or
 * starts the pending one. The last page offers a dashboard button unless the screen was opened
 * from help options.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.notifications.chooseApplicationActivity;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.view.GifView;

public class HowUseWatchAcitivity extends FragmentActivity {
	private PagerAdapter adapter;
	private int pageCount = 10;
	private Movie movie;
	private int watchVersion;
	private int movieDuration;
	/**
	 * currentIndex is the dot currently marked chosen, so the listener can unmark it before
	 * marking the new page; pageIndex is the page most recently selected.
	 */
	private int currentIndex = 0;
	private int pageIndex = 0;
	private GifView gifView;
	private ImageView gifImage;
	private TextView titleText;
	private TextView explainText;
	private Button dashboardButton;
	private String previousTag;
	private String body;
	private ImageView backButton;
	private RelativeLayout titleLayout;

	private static ViewPager viewPager;
	private static final int[] indicatorIds = { R.id.indicator_0,
			R.id.indicator_1, R.id.indicator_2, R.id.indicator_3,
			R.id.indicator_4, R.id.indicator_5, R.id.indicator_6,
			R.id.indicator_7, R.id.indicator_8, R.id.indicator_9 };
	/**
	 * Each row is a step text and its GIF; for watch type 1 pager page p reads row p - 1, so page
	 * 3 gives the open-function text and step3.
	 */
	private static int[][] stepTexts = {
			{ R.string.string_watch_tip_open_menu, R.raw.step1 },
			{ R.string.string_watch_tip_for_more_functions, R.raw.step2 },
			{ R.string.string_watch_tip_open_function, R.raw.step3 },
			{ R.string.string_watch_swipe_horizontally, R.raw.step4 },
			{ R.string.string_watch_check_time, R.raw.step5 },
			{ R.string.string_watch_tip_back_return, R.raw.step6 },
			{ R.string.string_go_watch_tip_check_notifications, R.raw.step7 },
			{ R.string.string_go_watch_tip_see_more, R.raw.step8 },
			{ R.string.string_watch_to_dashboard, R.raw.step9 } };

	/**
	 * Each row is text, GIF and still drawable, read by page index directly; the still image is
	 * shown first while the GIF is queued.
	 */
	private static int[][] goWatchSteps = {
			{ R.string.string_watch_tip_open_menu, R.raw.go_watch_01,
					R.drawable.go_watch_01 },
			{ R.string.string_watch_tip_for_more_functions,
					R.raw.go_watch_02, R.drawable.go_watch_02 },
			{ R.string.string_watch_tip_open_function, R.raw.go_watch_03,
					R.drawable.go_watch_03 },
			{ R.string.string_watch_swipe_horizontally, R.raw.go_watch_04,
					R.drawable.go_watch_04 },
			{ R.string.string_go_watch_tip_emotion_pulse,
					R.raw.go_watch_05, R.drawable.go_watch_05 },
			{ R.string.string_go_watch_tip_go_button, R.raw.go_watch_06,
					R.drawable.go_watch_06 },
			{ R.string.string_go_watch_tip_check_notifications,
					R.raw.go_watch_07, R.drawable.go_watch_07 },
			{ R.string.string_go_watch_tip_see_more, R.raw.go_watch_08,
					R.drawable.go_watch_08 },
			{ R.string.string_watch_to_dashboard, R.raw.go_watch_09,
					R.drawable.go_watch_09 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_watch);

		watchVersion = Tracker.getWatchType(HowUseWatchAcitivity.this);

		LinearLayout indicator = (LinearLayout) findViewById(R.id.indicator);
		final LinearLayout gif_explain_layout = (LinearLayout) findViewById(R.id.gif_explain_layout);
		explainText = (TextView) findViewById(R.id.text_explain);
		dashboardButton = (Button) findViewById(R.id.dashboard_button);
		titleText = (TextView) findViewById(R.id.use_watch_title);
		gifView = (GifView) findViewById(R.id.gif_view);
		gifImage = (ImageView) findViewById(R.id.gif_img);

		// The tenth dot is hidden because type 2 has only nine pages. Page 0 is set up here
		// because the listener does not fire for the initial page.
		if (watchVersion == 1) {
			pageCount = 10;
		} else {
			pageCount = 9;
			((ImageView) findViewById(indicatorIds[9]))
					.setVisibility(View.GONE);
			gif_explain_layout.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			gifView.setVisibility(View.VISIBLE);
			showExplain(0);
			playGif(0);
		}

		viewPager = (ViewPager) this.findViewById(R.id.pages);
		adapter = new WatchTipsPagerAdapter(getFragmentManager());
		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				pageIndex = position;

				// The adapter's count is pageCount, so this check always holds for real pages; it
				// keeps indicatorIds in range.
				if (pageIndex < pageCount) {
					((ImageView) HowUseWatchAcitivity.this
							.findViewById(indicatorIds[currentIndex]))
							.setImageResource(R.drawable.dot_unchoosen);
					currentIndex = pageIndex;
					((ImageView) HowUseWatchAcitivity.this
							.findViewById(indicatorIds[currentIndex]))
							.setImageResource(R.drawable.dot_choosen);

					// Pending freeze or play messages belong to the previous page and would
					// otherwise pause or restart the wrong GIF.
					if (handler != null) {
						handler.removeMessages(0);
						handler.removeMessages(1);
					}

					// Page 0 of watch type 1 is the band tip fragment, which has no GIF or
					// explanation, so the GIF area is hidden and its pending freeze is dropped.
					if (1 == watchVersion && pageIndex == 0) {
						explainText.setVisibility(View.GONE);
						dashboardButton.setVisibility(View.GONE);
						gif_explain_layout.setVisibility(View.GONE);
						gifView.setVisibility(View.GONE);
						titleText.setVisibility(View.GONE);
						stopGif();
					} else {
						gif_explain_layout.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.VISIBLE);

						if (watchVersion == 1) {
							gifView.setVisibility(View.VISIBLE);
							playGif(pageIndex);
							gifImage.setVisibility(View.GONE);
						} else {
							// The still image takes the GIF view's layout params so it occupies
							// the same space. Message 1 is then queued, so playGif runs only after
							// this handler returns, and the still stays visible until then.
							gifImage.setImageResource(goWatchSteps[position][2]);
							gifImage.setVisibility(View.VISIBLE);
							gifView.setMovie(null);
							gifImage.setLayoutParams(gifView.getLayoutParams());
							gifView.setVisibility(View.GONE);
							handler.sendEmptyMessage(1);
						}
						showExplain(pageIndex);
					}
				}
			}
		});

		dashboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The activity finishes before the next screen is chosen. The isGif setting
				// decides between the application-choice screen and the move-activity start in
				// WelcomeActivity.
				finish();
				WearableSettings setting = WearableSettings
						.getInstance(HowUseWatchAcitivity.this);
				if (setting.isGif()) {
					Intent intent = new Intent(HowUseWatchAcitivity.this,
							chooseApplicationActivity.class);
					startActivity(intent);
				} else {
					WelcomeActivity.startMoveActivity(HowUseWatchAcitivity.this);
				}
			}
		});

		previousTag = getIntent().getStringExtra("previous_tag");
		body = getIntent().getStringExtra("body");
		// Opening with this tag jumps straight to the last page. The listener is already
		// registered, so it sets up that page. The dots are hidden because the user does not page
		// through the tutorial.
		if ("HowUseWatchAcitivity".equals(previousTag)) {
			viewPager.setCurrentItem(pageCount - 1);
			indicator.setVisibility(View.INVISIBLE);
		} else if ("HelpOptionsActivity".equals(previousTag)) {
			dashboardButton.setVisibility(View.GONE);
		}

		backButton = (ImageView) findViewById(R.id.how_to_use_watch_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				HowUseWatchAcitivity.this.finish();
			}
		});

		// This is help option's title
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		if ("HelpOptionsActivity".equals(previousTag)) {
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			titleLayout.setVisibility(View.GONE);
		}
	}

	private void showExplain(int position) {
		// Every page but the last gets a step text. For type 1 the caller must not pass 0, because
		// stepTexts[position - 1] would index -1; the listener avoids this by taking the hide
		// branch for page 0.
		if (position < pageCount - 1) {
			if (watchVersion == 1)
				explainText.setText(getResources().getString(
						stepTexts[position - 1][0]));
			else
				explainText
						.setText(getResources().getString(
								goWatchSteps[position][0]));
			dashboardButton.setVisibility(View.GONE);
			explainText.setVisibility(View.VISIBLE);
			titleText.setText(getResources().getString(
					R.string.string_using_watch_tip_title));
		} else if (position == pageCount - 1) {
			if ("HelpOptionsActivity".equals(previousTag)) {
				dashboardButton.setVisibility(View.GONE);
			} else {
				dashboardButton.setVisibility(View.VISIBLE);
			}
			explainText.setVisibility(View.GONE);
			titleText.setText(getResources().getString(
					R.string.string_go_watch_tip_connect_watch));
		}
	}

	private void playGif(int index) {
		if (watchVersion == 1) {
			// Type 1 uses the same page-minus-one offset as showExplain, so page 9 plays step9.
			gifView.setMovieResource(stepTexts[index - 1][1]);
			gifView.setMovieTime(0);
			// The raw resource is decoded a second time here only to read its duration; GifView
			// receives the resource id separately.
			movie = decodeMovie(stepTexts[index - 1][1]);
		} else {
			gifView.setMovieResource(goWatchSteps[index][1]);
			gifView.setMovieTime(0);
			movie = decodeMovie(goWatchSteps[index][1]);
		}
		gifView.setVisibility(View.VISIBLE);
		gifImage.setVisibility(View.GONE);
		movieDuration = movie.duration();
		// A freeze is scheduled 100 ms before the decoded length ends. A 2000 ms GIF gets message
		// 0 at 1900 ms, which then sets the time to 2000 and pauses, leaving the final frame on
		// screen instead of looping.
		handler.sendEmptyMessageDelayed(0, movieDuration - 100);
		gifView.setPaused(false);
	}

	/**
	 * The stream is closed whether or not decoding throws, and an IOException from close is
	 * discarded, so only a decode failure reaches the caller.
	 */
	private Movie decodeMovie(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private void stopGif() {
		if (gifView != null) {
			gifView.setMovie(null);
		}
		if (handler != null)
			handler.removeMessages(0);
	}

	/**
	 * The handler is built as an instance field, so it already exists when onCreate calls
	 * playGif(0). Message 0 is the end-of-GIF freeze and message 1 is the deferred play for type-2
	 * pages.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				gifView.setMovieTime(movieDuration);
				gifView.setPaused(true);
				break;

			case 1:
				// pageIndex is read when the message runs, not when it was sent; the listener
				// removes pending messages on every page change, so this plays the page still
				// showing.
				playGif(pageIndex);
				break;
			}
		}
	};

	private class WatchTipsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
		public WatchTipsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only type 1 has the extra band-adjust page at 0; every other position is given its
			// page number unchanged.
			if (watchVersion == 1) {
				if (0 == position) {
					return new AdjustBandTipFragment();
				}
				return UseWatchFragment
						.newInstance(position);
			} else {
				return UseWatchFragment
						.newInstance(position);
			}
		}

		@Override
		public int getCount() {
			// Reads the field at call time; onCreate sets pageCount before setAdapter, so the
			// pager sees 9 or 10 from the start.
			return pageCount;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
}
