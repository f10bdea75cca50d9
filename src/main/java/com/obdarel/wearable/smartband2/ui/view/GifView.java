package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.obdarel.wearable.smartband2.ResourceIds;

/**
 * Plays an animated GIF (an android.graphics.Movie) scaled to fit and centred, looping while not
 * paused. The clip comes from the "gif" raw resource attribute or setMovieResource/setMovie;
 * "paused" gives the initial state. setMovieTime shows the frame at that time, and playing
 * resumes from it.
 */
public class GifView extends View {
	private Movie movie;
	private long movieStart;
	private int currentAnimationTime;
	private boolean paused;

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, ResourceIds.Attrs.CustomTheme[ResourceIds.Attrs.CustomTheme_gifViewStyle]);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie draws only on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Attrs.GifView, defStyle, 0);
		int movieResourceId = a.getResourceId(ResourceIds.Attrs.GifView_gif, 0);
		paused = a.getBoolean(ResourceIds.Attrs.GifView_paused, false);
		a.recycle();
		if (movieResourceId != 0) {
			movie = decodeRawMovie(movieResourceId);
		}
	}

	public void setMovieResource(int movieResourceId) {
		setMovie(decodeRawMovie(movieResourceId));
	}

	private Movie decodeRawMovie(int movieResourceId) {
		InputStream stream = getResources().openRawResource(movieResourceId);
		try {
			return Movie.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * A null movie clears the view. The new clip starts at time 0.
	 */
	public void setMovie(Movie movie) {
		this.movie = movie;
		currentAnimationTime = 0;
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	public void setMovieTime(int time) {
		currentAnimationTime = time;
		movieStart = 0;
		invalidate();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			// Go on from the frame shown.
			movieStart = SystemClock.uptimeMillis() - currentAnimationTime;
		}
		invalidate();
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		if (!paused) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now - currentAnimationTime;
			}
			int duration = movie.duration();
			if (duration == 0) {
				duration = 1000;
			}
			currentAnimationTime = (int) ((now - movieStart) % duration);
		}
		movie.setTime(currentAnimationTime);

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min((float) width / movie.width(), (float) height / movie.height());
		canvas.save();
		canvas.translate(getPaddingLeft() + (width - movie.width() * scale) / 2,
				getPaddingTop() + (height - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		if (!paused) {
			postInvalidateOnAnimation();
		}
	}
}
