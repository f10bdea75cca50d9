/*
 * Draws a bar chart of DataPoint values on a SurfaceView, with stacked rounded bars, time-axis
 * labels and a dashed vertical cursor that the user drags by touch. setSeries stores the list.
 * prepareSeries picks the starting cursor bar and the time span, and layoutBars turns the view
 * size and the values into pixel bounds. drawSeries then paints the bars, labels and cursor,
 * either from onDraw or, while the grow-in animation runs, from drawRunnable on a pool thread that
 * locks the surface canvas. Fields shared by the UI thread and that pool thread are guarded by
 * lock, and cursor moves post a throttled callback through MessageHandler.
 */
package com.obdarel.wearable.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own animator listener and surface callback, so animation and surface lifecycle
 * events arrive directly on this view.
 */
public class BarChartPanel extends SurfaceView
		implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, SurfaceHolder.Callback {
	/**
	 * The instance hash in hex keeps log lines from several charts apart.
	 */
	private final String logTag = "Move/"
			+ BarChartPanel.class.getSimpleName() + "/"
			+ Integer.toHexString(hashCode());

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the view; animator
	 * creation and cancellation are posted here so they run on that thread.
	 */
	private Handler handler;
	/**
	 * Only MSG_CHICK_CALLBACK is handled. Pending copies are removed first, so several queued
	 * sends collapse into one run of chickCallback.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_CHICK_CALLBACK:
				removeMessages(MSG_CHICK_CALLBACK);
				if (chickCallback != null) {
					lastCallbackTime = System.currentTimeMillis();
					chickCallback.run();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private Runnable chickCallback;
	private Runnable touchDownCallback;
	private Runnable touchUpCallback;
	private static final int MSG_CHICK_CALLBACK = 2;
	/**
	 * Wall-clock millis of the last chickCallback run; updateCursorIndex uses it to keep runs at
	 * least 100 ms apart.
	 */
	private long lastCallbackTime;

	/**
	 * Guards series, sizes, bar layout and drawing between the UI thread and the executor thread
	 * running drawRunnable.
	 */
	private Object lock = new Object();

	private int viewWidth;
	private int viewHeight;

	/**
	 * Stored as given by setSeries; layoutBars overwrites each element's bounds.
	 */
	private List<DataPoint> series;

	private float minValue;
	private float maxValue;
	private ObjectAnimator animator;
	/**
	 * Millis covered by the x axis, set in prepareSeries and passed to timeAtOffset.
	 */
	private long timeSpan;

	private final int TICK_COUNT = 10;
	private float topPadding;

	private final int ANIMATION_DURATION_MS = 300;
	/**
	 * The value range is split into 20 steps; with barAreaHeight 202 px each step spans (202-2)/20
	 * = 10 px.
	 */
	private final int VALUE_STEPS = 20;
	private int backgroundColor = 0xffffffff;

	/**
	 * Runs from 0 to animationTarget during the animation; drawSeries scales each bar segment by
	 * animationHigh/animationTarget.
	 */
	private float animationHigh;
	/**
	 * The height in pixels of maxValue, so a ratio of 1 means full-size bars.
	 */
	private float animationTarget;

	/**
	 * A rectangle one bar wide whose centerX is the cursor position; null until layoutBars finds a
	 * cursorIndex inside the series.
	 */
	private Rect cursorRect;
	/**
	 * Set by onMeasure when the size changes and cleared by onLayout after it relayouts.
	 */
	private boolean needsLayout = true;

	private final float sidePadding = WearableApplication.dpToPx(11);

	/**
	 * While false, drawCursor draws nothing; a touch inside the chart sets it to true.
	 */
	private boolean followCursor = true;

	private final float bottomPadding = WearableApplication.dpToPx(25);
	private final float leftPadding = sidePadding;

	private final float barWidthBase = (int) WearableApplication.dpToPx(13);
	private final float barWidthMax = (int) WearableApplication.dpToPx(22);
	private final float barWidthMin = (int) WearableApplication.dpToPx(7);
	/**
	 * Rounded down to an even number so barWidth/2 is an exact radius; 13 dp at density 2 gives 26
	 * px.
	 */
	private int barWidth = (int) (barWidthBase / 2) * 2;

	private float barAreaHeight;
	private float barAreaWidth;

	private final float labelTextSize = WearableApplication.dpToPx(12);

	private Paint paint = new Paint();
	private Typeface typeface;

	private SurfaceHolder surfaceHolder;

	private float barSpacing;
	
	/**
	 * Static, so every instance and TimeScale.Day share it; drawTimeLabels refreshes it from the
	 * system 12/24 setting on each draw.
	 */
	private static boolean use12Hour = false;
	private Context context;
	
	/**
	 * Passed to the Day formatter only when LanguageUtil.isArabic() is true.
	 */
	private static Locale locale = Locale.ENGLISH;
	
	private final String dayStartLabel = "00:00";
	private final String dayEndLabel = "24:00";
	private final String dayLastLabel = "23:59";

	/**
	 * While true, and the cursor bar's time is today or later, drawCursor recentres the cursor on
	 * that bar; updateCursorIndex clears it after a touch.
	 */
	private boolean snapToBar = true;
	/**
	 * Holds the last result of getCursorTotalValue.
	 */
	private double cursorValue = -1;
	/**
	 * Index of the bar under the cursor; -1 means no bar, and the cursor is then not drawn.
	 */
	private int cursorIndex = 0;
	/**
	 * Share of the bar after cursorIndex that getCursorTotalValue adds; updateCursorIndex resets
	 * it to 0.
	 */
	private float cursorFraction = 0;
	
	private final float dashStroke = WearableApplication.dpToPx(1);
	private final float dashLength = WearableApplication.dpToPx(5);
	
	/**
	 * A dash of dashLength, then a gap of twice dashStroke, repeated, starting dashStroke into the
	 * pattern; at density 2 that is 10 px dashes with 4 px gaps.
	 */
	private final PathEffect dashEffect = new DashPathEffect(new float[] {dashLength, dashStroke*2, dashLength, dashStroke*2}, dashStroke);
	
    private final boolean debugDraw = false;
    
	/**
	 * One bar: either a single value or a list of entry maps read by the keys "value", "action"
	 * and "color". Instances are pooled through obtain and recycle.
	 */
	public static class DataPoint {
		private Rect bounds;
		private double value;
		private String label;
		private int color;
		/**
		 * Holds the time_hhmm passed to the init methods.
		 */
		private int action = 0;
		private boolean highlighted;
		private int unit;
		private List<Map<String, Double>> entries;
		private long time = 0;
		private long endTime = 0;
		
		private Bitmap bitmap;

		/**
		 * Package-private, so code outside the package gets instances through obtain().
		 */
		DataPoint() { }

		//=====================================================================================
		// Used for recycling. 
		//=====================================================================================	        
		/*package*/ DataPoint nextInPool;        
		/*package*/ int flags;
		/*package*/ static int sPoolSize;
		
		/**
		 * When true, recycling a point that is marked in use throws; when false, the call returns
		 * silently.
		 */
		private static boolean sCheckRecycle = true;
	    private static final Object sPoolLock = new Object();
	    /*package*/ static DataPoint sPool;
	    /**
	     * Once 50 points are pooled, further cleared points are not linked in and are left to the
	     * garbage collector.
	     */
	    private static final int MAX_POOL_SIZE = 50;   
	    
		/**
		 * Pops the head of the singly linked pool under sPoolLock and clears its in-use flag, or
		 * allocates when the pool is empty. A pooled point keeps the emptied bounds and entries
		 * objects that clearForReuse left.
		 */
		public static DataPoint obtain() {
	        synchronized (sPoolLock) {
	            if (sPool != null) {
	            	DataPoint m = sPool;
	                sPool = m.nextInPool;
	                m.nextInPool = null;
	                m.flags = 0; // clear in-use flag
	                sPoolSize--;
	                return m;
	            }
	        }
	        return new DataPoint();
	    }

		/*package*/ boolean isInUse() {
	        // True from clearForReuse until obtain hands the point out again.
	        return ((flags & FLAG_IN_USE) == FLAG_IN_USE);
	    }
		
		private static final int FLAG_IN_USE = 1 << 0;
		
		/**
		 * Throws IllegalStateException if the point is already marked in use, otherwise clears it
		 * and pools it. Because clearForReuse sets the flag, recycling the same point twice
		 * without an obtain in between throws instead of linking it into the pool twice.
		 */
		public void recycle() {
	        if (isInUse()) {
	            if (sCheckRecycle) {
	                throw new IllegalStateException("This message cannot be recycled because it "
	                        + "is still in use.");
	            }
	            return;
	        }
	        clearForReuse();
	    }

		/*package*/ void clearForReuse() {
	        // Marks the pooled point as in use so a repeated recycle is caught; obtain resets
	        // flags to 0.
	        flags = FLAG_IN_USE;
			action = 0;
	        label = null;
	        value = 0;
	        color = 0;
	        highlighted = false;
	        unit = 0;
	        bitmap = null;
	        time = 0;
	        endTime = 0;
	        // The existing Rect and entry list are emptied in place and kept for the next user.
	        if(bounds != null) {
	        	bounds.setEmpty();
	        }
	        if(entries != null) {
	        	entries.clear();
	        }
	        // Pushes onto the pool head under the same lock that obtain uses.
	        synchronized (sPoolLock) {
	            if (sPoolSize < MAX_POOL_SIZE) {
	                nextInPool = sPool;
	                sPool = this;
	                sPoolSize++;
	            }
	        }
	    }

		/**
		 * Marks the point highlighted, so drawSeries draws it as a bar when it has entries with a
		 * positive total; time_day becomes the time used for labels and the cursor.
		 */
		public DataPoint initWithValue(int time_hhmm, long time_day, String label, double value, int unit, Bitmap bitmap) {
    		this.action = time_hhmm;
    		this.label = label;
    		this.value = value;
    		this.bitmap = bitmap;
    		color = 0xff888888;
    		highlighted = true;
    		this.unit = unit;
    		time = time_day;
			return this;
		}

		/**
		 * An unhighlighted point is laid out as a short stub and drawn as a grey dot.
		 */
		public DataPoint initEmpty(int time_hhmm, long time_day, int unit) {
    		action = time_hhmm;
    		label = "";
    		value = 0;
			color = 0xff888888;
			highlighted = false;
    		this.unit = unit;
    		this.bitmap = null;
    		time = time_day;			
			return this;
		}

		public long getTime() {
			return time;
		}

		public int getUnit() {
			return unit;
		}

		/**
		 * Returns this for chaining. The first point's endTime feeds TimeScale.fromSeries, and the
		 * last point's feeds timeSpan.
		 */
		public DataPoint setEndTime(long lastTime) {
			endTime = lastTime;		
			return this;
		}

		public Rect getBounds() {
			return bounds;
		}

		public void setBounds(Rect bounds) {
			this.bounds = bounds;
		}

		/**
		 * Sums the "value" of every entry, for example entries 3.0 and 4.5 give 7.5. Without
		 * entries it returns the plain value. An entry missing "value" throws NullPointerException
		 * on unboxing.
		 */
		public double getTotal() {
			if (getEntryCount() > 0) {
				double total = 0;
				for (Map<String, Double> e : entries) {
					total += e.get("value").doubleValue();
				}
				return total;
			} else {
				return value;
			}
		}

		/**
		 * Adds only the entries whose "action", truncated to int, equals actionType; without
		 * entries it returns the plain value whatever actionType is.
		 */
		public double getTotalForAction(int actionType) {
			if (getEntryCount() > 0) {
				double total = 0;
				for (Map<String, Double> e : entries) {
					if(e.get("action").intValue() == actionType) {
						total += e.get("value").doubleValue();
					}
				}
				return total;
			} else {
				return value;
			}
		}

		public int getColor() {
			return color;
		}

		public void addEntry(Map<String, Double> entry) {
			if (entries == null) {
				entries = new ArrayList<Map<String, Double>>();
			}
			entries.add(entry);
		}

		public int getEntryCount() {
			return entries == null ? 0 : entries.size();
		}

		public List<Map<String, Double>> getEntries() {
			return entries;
		}

		public long getEndTime() {
			return endTime;
		}
	}

	/**
	 * Axis label format for each chart kind. barStep is the label stride, read only by the Week
	 * branch of drawTimeLabels.
	 */
	enum TimeScale {
		Day(6) {
			String format(long time) {
				Date date = new Date(time);
				SimpleDateFormat format;
				if (!LanguageUtil.isArabic()) {
					// Without a locale argument, SimpleDateFormat uses the default locale; 15:00
					// prints as "3" with "h" and "15" with "H".
					format = use12Hour ? new SimpleDateFormat("h") : new SimpleDateFormat("H");
				} else {
					format = use12Hour ? new SimpleDateFormat("h", locale) : new SimpleDateFormat("H", locale);
				}
				return format.format(date);
			}
		}, Week(1) {
			String format(long time) {
				Date date = new Date(time);
				return new SimpleDateFormat("E").format(date);
			}
		}, Month(5) {
			String format(long time) {
				Date date = new Date(time);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
		        int day = calendar.get(Calendar.DAY_OF_MONTH);
				return (day > 9 ? new SimpleDateFormat("dd") : new SimpleDateFormat("d")).format(date);
			}
		}, Year(5) {
			String format(long time) {
				Date date = new Date(time);
				return new SimpleDateFormat("MMM").format(date);
			}
		};

		private int barStep;
		
		private TimeScale(int barStep) {
			this.barStep = barStep;
		}
		
		/**
		 * Chooses by size first, then by the first point's endTime: 7 points give Week, 12 give
		 * Year, 28 to 31 give Month, and anything else, or a failed endTime check, gives Day. For
		 * example, 30 points with endTime 86399999 give Month, and 24 points give Day. An empty
		 * list matches no size check, so get(0) is never reached and Day is returned.
		 */
		static TimeScale fromSeries(List<DataPoint> series) {
			return	series.size() == 7 && series.get(0).getEndTime() >= 86399999L ? Week : 
				series.size() == 12 && series.get(0).getEndTime() >= -1875767324L ? Year : 
					series.size() >= 28 && series.size() <= 31 && series.get(0).getEndTime() >= 86399999L ? Month : Day;
		}

		abstract String format(long time);
	};
	
	/**
	 * Only the two-argument constructor sets up the touch listener and the surface callback.
	 */
	public BarChartPanel(Context context) {
        super(context);
        // Leaves backgroundColor at its white default and registers neither the surface callback
        // nor the touch listener.
        handler = new MessageHandler();
        this.context = context;
    }

    public BarChartPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new MessageHandler();
        
    	// LAYER_TYPE_NONE draws the view without an offscreen layer.
    	setLayerType(View.LAYER_TYPE_NONE, null);
        
        backgroundColor = getResources().getColor(R.color.dashboard_bg);
		setBackgroundColor(backgroundColor);
		// Needed for surfaceHolder to be set, and so for drawRunnable to draw at all.
		getHolder().addCallback(this);        
		
        this.setOnTouchListener(new OnTouchListener() {

		       @Override
		        public boolean onTouch(View view, MotionEvent event) {
		    	   try {
		    		   
			            // A lift runs only touchUpCallback; the cursor stays where it was.
			            if (event.getAction() == MotionEvent.ACTION_UP) {
			            	if(touchUpCallback != null) {
			            		touchUpCallback.run();
			            	}
			            } 
			            else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			            	if(touchDownCallback != null) {
			            		touchDownCallback.run();
			            	}
			            	if(cursorRect != null) {
				            	float x = event.getX();
				            	// indexForX counts the bar boundaries left of x, so index-1 is the
				            	// bar whose slot holds x. With leftPadding 22, barSpacing 10 and x
				            	// 45, the index is 3 and the new cursor left is 22 + 2*10 = 42.
				            	int index = indexForX(0, series.size(), x);
				            	float centerX;
				            	if(x >= leftPadding && x <= leftPadding + barAreaWidth) {
				            		centerX = leftPadding + (index-1) * barSpacing;
				            	} else if(x < leftPadding) { 
				            		centerX = leftPadding;
				            	} else {
				            		centerX = leftPadding + (series.size()-1) * barSpacing;
				            	}
				            	
				            	// have not clicked outside
				            	if(cursorRect.left != (int)centerX || !followCursor) {
				            		// The computed value sets the cursor's left edge; its centre
				            		// is then half a bar width further right, inside that bar's
				            		// slot.
				            		cursorRect.offsetTo((int)centerX, cursorRect.top);
				            		followCursor = true;
					                updateCursorIndex();
					                needsDraw = true;
									scheduleDraw();
					                postInvalidate();
				            	}
			            	}
			            }
			            // Returning true consumes the gesture, so the move and up events that
			            // follow are delivered here.
			            return true;
		    	   } catch (Exception e) {
		    		   Logger.d(logTag, e.toString(), e);
		    	   }
	       		   return false;	
	        }
	    });

		this.context = context;
		String time_12_24 = Settings.System.getString(context.getContentResolver(),
				Settings.System.TIME_12_24);
		// A missing setting is treated as 12-hour. This constructor only ever sets the flag to
		// true; drawTimeLabels recomputes it both ways.
		if(time_12_24 == null || (time_12_24 != null && time_12_24.equals("12"))){
			use12Hour = true;
		}
    }

	public BarChartPanel(Context context, String chartType) {
		// chartType is not read; the object is built exactly as the one-argument constructor
		// builds it.
		this(context);
	}

    /**
     * Walks the boundaries leftPadding + k*barSpacing and returns how many lie strictly left of x;
     * any x at or left of leftPadding gives 0.
     */
    private int indexForX(int start, int end, float x) {
    	int index;
    	float x2 = leftPadding;
    	
    	for(index = 0; x > x2; index++) {
    		x2 += barSpacing;
    	}
		return index;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as-is whatever the mode, and a relayout is flagged only when
        // they differ from the stored ones.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        
        if (viewWidth != w || viewHeight != h) {
	        synchronized (lock) {
	        	viewWidth = w;
		        viewHeight = h;
		        
		        needsLayout = true;
	        }
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

	/**
	 * Stores the list without copying and hides the cursor, then prepares and lays it out under
	 * lock. A null list is stored and nothing else happens. A running animation is cancelled on
	 * the handler thread that owns the animator.
	 */
	public void setSeries(final List<DataPoint> dataPoints, boolean animated) {
		synchronized (lock) {
			if (isAnimating()) {
				handler.post(new Runnable() {
					public void run() {
						if (animator != null && animator.isRunning()) {
							animator.cancel();
							animator = null;
						}
					}
				});
			}

			this.series = dataPoints;
			followCursor = false;
			if (this.series != null) {
				
				needsDraw = true;
				prepareSeries();
				layoutBars();
				// The animation needs a surface to draw on; without one, the view redraws through
				// the normal invalidate path instead.
				if (animated && surfaceHolder != null) {
					startAnimation();
				} else {
					handler.post(new Runnable() {
						public void run() {
							setBackgroundColor(backgroundColor);
							postInvalidate();
						}
					});
				}
			}
		}
	}

	public void setChickCallback(Runnable chickCallback) {
		this.chickCallback = chickCallback;
	}

	public void setTouchCallbacks(Runnable touchDownCallback, Runnable touchUpCallback) {
		this.touchDownCallback = touchDownCallback;
		this.touchUpCallback = touchUpCallback;
	}
	
	public boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	public float getAnimationHigh() {
		return animationHigh;
	}

	/**
	 * Called by ANIMATION_HIGH on each animator frame; it flags a frame and queues drawRunnable.
	 */
	public void setAnimationHigh(float animationHigh) {
		
		needsDraw = true;
		this.animationHigh = animationHigh;
		
		scheduleDraw();
	}
	
	/**
	 * Builds and starts the ObjectAnimator on the handler thread, moving ANIMATION_HIGH linearly
	 * from 0 to animationTarget over 300 ms. Nothing happens if an animation is already running.
	 */
	private void startAnimation() {
		handler.post(new Runnable() {
			public void run() {
				if (!isAnimating()) {
					if (animator != null && animator.isRunning()) {
						animator.cancel();
					}
					animator = ObjectAnimator.ofFloat(BarChartPanel.this,
							ANIMATION_HIGH, 0, animationTarget);
					animator.setDuration(ANIMATION_DURATION_MS);
					animator.setInterpolator(new LinearInterpolator());
					animator.addListener(BarChartPanel.this);
					animator.addUpdateListener(BarChartPanel.this);
					animator.start();
				}
			}
		});
	}

	/**
	 * Sets cursorIndex to the number of highlighted points minus one, so highlighted points are
	 * expected at the front. With 24 points of which 15 are highlighted, cursorIndex is 14 and the
	 * cursor is shown because 14 < 23. With none highlighted it is -1 and the cursor is hidden.
	 * With all highlighted and the last one before today, followCursor keeps the false set by
	 * setSeries.
	 */
	public void prepareSeries() {
		if(series == null || series.size() == 0) {
			return;
		}
		
		// Cleared so layoutBars builds a new cursor rectangle at the new cursorIndex.
		cursorRect = null;
		
		snapToBar = true;
		
		int lastIndex = 0;
		for(DataPoint dp : series) {
			if(dp.highlighted) {
				lastIndex++;
			}
		}
		cursorIndex = lastIndex-1;
		if(cursorIndex < series.size() - 1) {
			followCursor = true;
		}
		if(cursorIndex >= 0) {
			if(series.get(cursorIndex).getTime() >= DateTimeUtil.currentDayStart()) {
				followCursor = true;
			}
		} else {
			followCursor = false;
		}
		
		int size = series.size();
		
		// A 12-point series that passes the endTime check gets a fixed 31,449,600,000 ms (364
		// days). Otherwise the span runs from the first start to the last start plus the last
		// endTime minus 1: seven daily points with last endTime 86,400,000 give 518,400,000 +
		// 86,400,000 - 1 = 604,799,999. A single point uses its own endTime.
		if(size == 12 && series.get(0).getEndTime() > -1875767324L) {
			timeSpan = 31449600000L;
		} else if(size >= 2){
			timeSpan = series.get(size-1).getTime() - series.get(0).getTime() + series.get(size-1).getEndTime() - 1;
		} else {
			timeSpan = series.get(0).getEndTime();
		}
		
		scheduleDraw();
	}

	/**
	 * Cleared after each surface frame, so repeated schedules draw once until setAnimationHigh or
	 * surfaceChanged sets it again.
	 */
	private boolean needsDraw = true;
	
	/**
	 * Reused for every bar segment so that drawing allocates no rectangles.
	 */
	private RectF barRect = new RectF();
	// Draws on the surface only while the bar animation is running
	private Runnable drawRunnable = new Runnable() {
		public void run() {
			Canvas canvas = null;
			try {
				synchronized (lock) {
					// Holding lock while locking the canvas and drawing keeps layout and series
					// from changing mid-frame. drawSeries takes the same monitor again, which Java
					// allows because the lock is re-entrant.
					if (needsDraw && surfaceHolder != null && isAnimating() && visible) {
						canvas = surfaceHolder.lockCanvas();
						if (canvas != null) {
							drawSeries(canvas);
						}
						needsDraw = false;
					}
				}
			} catch (Exception e) {
				Logger.e(BarChartPanel.this.logTag, "drawBitmapRunnable " + e.toString(), e);
			} finally {
				// Unlocking in finally posts the frame even when drawSeries throws.
				try {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
					Logger.e(BarChartPanel.this.logTag, "surfaceHolder " + e.toString(), e);
				}
			}
		}
	};

	/**
	 * Safe to call from any thread, since drawing is handed to the shared executor.
	 */
	public void scheduleDraw() {
		ThreadPools.getExecutor().execute(drawRunnable);
	}

	@Override
	public void invalidate() {
		Logger.v(logTag, "invalidate");
		super.invalidate();
	}

	@Override
	public void setY(float y) {
		super.setY(y);
	}
	
	
	public int getCursorIndex() {
		return cursorIndex;
	}

	/**
	 * Adds bar totals from index 0 through cursorIndex, treating negatives as 0, then
	 * cursorFraction times the next bar. Totals [2, 5, 4] with cursorIndex 1 and fraction 0.5 give
	 * 2 + 5 + 0.5*4 = 9. With cursorIndex -1, only the fraction of the first bar counts. The
	 * result is also stored in cursorValue.
	 */
	public double getCursorTotalValue() {
		if(series != null) {
			double totalValue = 0;
		
			int i = 0;
			while(i < cursorIndex+1 && i < series.size()) {
				double value = series.get(i).getTotal();
				totalValue += value < 0 ? 0 : value;
				i++;
			}
			if(i < series.size()) {
				double value = series.get(i).getTotal();
				totalValue += cursorFraction * (value < 0 ? 0 : value); 
			}
			return cursorValue = totalValue;
		}
		return 0;
	}

	private void drawTimeLabels(Canvas canvas) {
		if(cursorRect == null) {
			Logger.w(logTag, "mCursor is null");
			return;
		}
		
		// Re-read on every draw so that a change to the system 12/24 setting appears on the next
		// frame.
		String time_12_24 = Settings.System.getString(context.getContentResolver(),
				Settings.System.TIME_12_24);
		if(time_12_24 == null || (time_12_24 != null && time_12_24.equals("12"))){
			use12Hour = true;
		} else {
			use12Hour = false;
		}
		
		if(series == null || series.size() < 0) {
			throw new IllegalStateException("mSeries is empty");
		}		
		// True when the first bar's start and one millisecond before the last bar's start fall on
		// the same day; it decides which icon goes at bars 0, 12 and 23.
		boolean daily = DateTimeUtil.isSameDay(series.get(0).getTime(), series.get(series.size()-1).getTime() - 1);
		TimeScale timeScale = TimeScale.fromSeries(series);

		// Text baselines sit one and a half label sizes below the bar area, and icon tops half a
		// label size below it.
		float textY = (int) (topPadding + barAreaHeight + labelTextSize * 3 / 2);
		float bitmapY = (int) (topPadding + barAreaHeight + labelTextSize / 2);
		
		paint.reset();
		paint.setTextSize(labelTextSize);
		if(typeface == null) {
			typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		}
		paint.setTypeface(typeface);
		paint.setARGB(255, 135, 135, 135);
		// This branch reads bars 3 through 23, so a Day series needs at least 24 points; with
		// fewer, the exception is caught in drawSeries and the labels and cursor for that frame
		// are not drawn.
		if (timeScale == TimeScale.Day) {			
			Bitmap noon = BitmapCache.getResourceBitmap(R.drawable.barchat_noon);
			Bitmap moon = BitmapCache.getResourceBitmap(R.drawable.moon);
			
			int[] times = {};
			
			if (daily) {
				canvas.drawBitmap(noon, leftPadding + ((12 * barSpacing + cursorRect.width()/2) - noon.getWidth()/2), bitmapY, paint);
				canvas.drawBitmap(moon, leftPadding + (cursorRect.width()/2 - moon.getWidth()/2), bitmapY, paint);
				canvas.drawBitmap(moon, (int)(leftPadding + 23 * barSpacing + cursorRect.width()/2 - noon.getWidth()/2), bitmapY, paint);
				int[] timesTmp = {3,6,9, 15,18,21};
				times = Arrays.copyOf(timesTmp, timesTmp.length);
			} else {
				canvas.drawBitmap(moon, leftPadding + (12 * barSpacing + cursorRect.width()/2 - noon.getWidth()/2), bitmapY, paint);
				canvas.drawBitmap(noon, leftPadding + (cursorRect.width()/2 - moon.getWidth()/2), bitmapY, paint);
				canvas.drawBitmap(noon, (int)(leftPadding + 23 * barSpacing + cursorRect.width()/2 - noon.getWidth()/2), bitmapY, paint);
				int[] timesTmp = {3,6,9, 15,18,21};
				times = Arrays.copyOf(timesTmp, timesTmp.length);
			}
			
			for(int i : times) {
				String label = timeScale.format(series.get(i).getTime());
				if(label == null)
					continue;
				// Centres each label under bar i at leftPadding + half a bar width + i*barSpacing,
				// minus half the measured text width.
				canvas.drawText(label, leftPadding + cursorRect.width()/2 + (i * barSpacing) - paint.measureText(label, 0, label.length())/2, textY, paint);
			}
		} else if (timeScale == TimeScale.Week) {
			// With barStep 1, every bar gets its weekday name.
			for (int i = 0, l = series.size(); i < l; i += timeScale.barStep) {
				String label = timeScale.format(series.get(i).getTime());
				if(cursorRect != null) {
					canvas.drawText(label, leftPadding + cursorRect.width()/2 + (i * barSpacing) - paint.measureText(label, 0, label.length())/2, textY, paint);
				}
			}
		} else {
			// Month and Year label only the first, middle and last bars; 30 bars give 0, 15 and
			// 29.
			int[] timesTmp = { 0, series.size()/2, series.size()-1 };
			int[] times = Arrays.copyOf(timesTmp, timesTmp.length);
			for (int i : times) {
				String label = timeScale.format(series.get(i).getTime());
				canvas.drawText(label, leftPadding + cursorRect.width()/2 + (i * barSpacing) - paint.measureText(label, 0, label.length())/2, textY, paint);
			}
		}
	}
	
	/**
	 * Draws a dashed vertical line at the cursor's centre, from the top of the bar area down to
	 * half a bar width above the baseline. Nothing is drawn when the cursor is hidden or its index
	 * falls outside the series.
	 */
	private void drawCursor(Canvas canvas) {
		if(cursorRect == null || !followCursor || cursorIndex < 0 || cursorIndex >= series.size()) {
			return;
		}

		DataPoint dp = series.get(cursorIndex);
		boolean today = dp.getTime() >= DateTimeUtil.currentDayStart();
		// Each draw pulls the cursor onto today's bar until the user moves it.
		if (snapToBar && today) {
			cursorRect.offsetTo(dp.getBounds().centerX() - cursorRect.width()/2, cursorRect.top);
		}
		
		paint.reset();
		// Dash rule for cursor
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(181, 192, 200));
		
		Path path = new Path();
		path.moveTo(cursorRect.centerX(), cursorRect.top);
		path.lineTo(cursorRect.centerX(), cursorRect.bottom);
		
		paint.setPathEffect(dashEffect);
		canvas.drawPath(path, paint);
		
		paint.reset();
		
		timeAtOffset(timeSpan);		
	}
	
	public int getCurrentCursorPosX(){
		if (cursorRect != null) 
			return cursorRect.centerX();
		return 0;
	}
	
	/**
	 * Places the current time proportionally across the bar area: elapsed millis since day start
	 * over 86,400,000, so noon maps to leftPadding + barAreaWidth/2.
	 */
	public float getCurrentTimePosX(){
		return leftPadding + barAreaWidth * (System.currentTimeMillis() - DateTimeUtil.currentDayStart()) / 8.64E07F;
	}
	
	/**
	 * Returns the first bar's time at or left of the area's left edge, and that time plus millis
	 * at or past the right edge. Between the two it interpolates: with leftPadding 22,
	 * barAreaWidth 300 and centerX 172, the fraction is 0.5.
	 */
	public long timeAtOffset(long millis) {
		long startTime = series.get(0).getTime();
		if(cursorRect == null || cursorRect.centerX() <= leftPadding) {
			return startTime;
		}
		if (cursorRect.centerX() >= (int) (leftPadding + barAreaWidth)) {
			return startTime + millis;
		}
		return startTime + (long)(millis * (cursorRect.centerX() - leftPadding) / barAreaWidth);
	}

	/**
	 * Uses the same mapping as timeAtOffset with a fixed 86,400,000 ms span, capped at start plus
	 * 86,399,999 at the right edge.
	 */
	public long getCursorTime() {
		long startTime = series.get(0).getTime();
		if(cursorRect == null || cursorRect.centerX() <= leftPadding) {
			return startTime;
		}
		if (cursorRect.centerX() >= (int) (leftPadding + barAreaWidth)) {
			return startTime + 86399999L;
		}
		return startTime + (long)(8.64E07F * (cursorRect.centerX() - leftPadding) / barAreaWidth);
	}

	private void setCursor(int i) {
		cursorIndex  = i - 1;
	}

	/**
	 * Finds the first bar whose range from left to left + barSpacing holds the cursor centre and
	 * makes it current. Each bar needs bounds from layoutBars. The callback is sent at once if
	 * more than 100 ms have passed since the last run; otherwise it is delayed by the rest, so a
	 * run 40 ms ago gives a 60 ms delay.
	 */
	public void updateCursorIndex() {
		synchronized (lock) {
			if(series == null || cursorRect == null) {
				return;
			}
			int index = 0;
			for(DataPoint d : series) {
				Rect bounds = d.getBounds();
				if(bounds.left <= cursorRect.centerX() && cursorRect.centerX() <= (bounds.left + barSpacing)) {
					cursorIndex = index;
					snapToBar = false;
					cursorFraction = 0;
					if(handler != null) {
						long diffTime = System.currentTimeMillis() - lastCallbackTime;
						if(diffTime > 100) {
							handler.sendEmptyMessage(MSG_CHICK_CALLBACK);
						} else {
							handler.sendEmptyMessageDelayed(MSG_CHICK_CALLBACK, 100-diffTime);
						}
					}
					break;
				}
				index++;
			}
		}
	}

	/**
	 * Derives the bar area from the view size, and the value range with 0 always included and a
	 * maximum of at least 1, so step is never zero. Bars are two thirds of a slot, rounded to even
	 * and clamped: 300 px over 24 bars gives (int)(12.5/3)*2 = 8, raised to the minimum width.
	 * Each point's bounds and the cursor rectangle follow.
	 */
	public void layoutBars() {
		
		float barHeight;
		
		barAreaWidth = viewWidth - sidePadding * 2;
		topPadding = viewHeight*0.1f;
		barAreaHeight = viewHeight - topPadding - bottomPadding;
		if (series != null) {
			minValue = 0;
			maxValue = 1;
			for (DataPoint dp : series) {
				if (dp.getTotal() > maxValue) {
					maxValue = (float) dp.getTotal();
				}
				if (dp.getTotal() < minValue) {
					minValue = (float) dp.getTotal();
				}
			}
			
			int barCount = series.size();
			barWidth = (int)(barAreaWidth / barCount / 3)*2;
			if(barWidth > barWidthMax) {
				barWidth = (int)barWidthMax/2*2;
			}
			if(barWidth < barWidthMin) {
				barWidth = (int)barWidthMin/2*2;
			} 
			// Spacing puts the last bar's right edge on the right edge of the area; Math.max
			// avoids dividing by zero for a single bar.
			barSpacing = (barAreaWidth - barWidth) / Math.max(1, series.size()-1);

			if(cursorIndex >= 0 && cursorIndex < barCount) {
				float left = leftPadding + barSpacing * cursorIndex;
				// The cursor ends half a bar width above the baseline, where the bar's rounded
				// bottom begins.
				cursorRect = new Rect((int) left, (int) topPadding, (int) (left + barWidth),
						(int) (topPadding + barAreaHeight - barWidth/2));
			}
			
			double step = (maxValue - minValue) / VALUE_STEPS;
			float pixelScale = 1.0f * (barAreaHeight - 2) / VALUE_STEPS;
			animationTarget = (float) ((1.0d * maxValue / step) * pixelScale);

			int index = 0;
			for (DataPoint dp : series) {
				float left = leftPadding + index++ * barSpacing;
				
				paint.setColor(dp.getColor());
				// Unhighlighted points get a fixed stub height of barWidth + pixelScale;
				// highlighted ones get their total in pixels.
				if(!dp.highlighted) {							
					barHeight = barWidth + pixelScale;
				} else {
					barHeight = (int) ((dp.getTotal() / step) * pixelScale);
				}
				
				// Bars rest 2 px above the bottom of the bar area.
				dp.setBounds(new Rect((int) left, (int) (topPadding + barAreaHeight - 2 - barHeight),
						(int) (left + barWidth), (int) (topPadding + barAreaHeight - 2)));
			}
		}
	}
	
	/**
	 * Reflects the last layoutBars, and is at least 1 once a series has been laid out.
	 */
	public double getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Returns the first non-zero unit in series order, or 0 when there is none.
	 */
	public int getUnit() {
		if(series != null) {
			for(DataPoint dp: series) {
				if(dp.getUnit() != 0) {
					return dp.getUnit();
					
				}
			}
		}
		return 0;
	}
	
	/**
	 * Returns 0 when there is no series or the cursor is outside it.
	 */
	public double getValueForAction(int action) {
		if(series != null) {
			if(cursorIndex >= 0 && cursorIndex < series.size()) {
				return series.get(cursorIndex).getTotalForAction(action);
			}
		}
		return 0;
	}
	
	/**
	 * Recomputes the same step and pixel scale as layoutBars, then draws each bar as a stack of
	 * its entries from the bottom up, scaling heights while animating. An entry of 3 with step 0.5
	 * and pixelScale 10 is 60 px high, or 30 px at half animation. The bottom segment gets a
	 * rounded base, the top segment a rounded cap, and a sole entry both; middle segments are
	 * plain rectangles. Labels and cursor are drawn last, on top of the bars.
	 */
	public void drawSeries(Canvas c) {
		synchronized (lock) {
		try {
			if(series == null || series.size() == 0 || c == null) {
				return;
			}
						
			boolean animating = isAnimating();
			float barHeight;
			
			float step = (maxValue - minValue) / VALUE_STEPS;
			float pixelScale = 1.0f * (barAreaHeight - 2) / VALUE_STEPS;
			animationTarget = maxValue / step * pixelScale;

			List<DataPoint> copiedSeries = series;
			
			c.drawColor(backgroundColor);				
			
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);

			int index = 0;
			for (DataPoint dp : copiedSeries) {
				int left = (int) (leftPadding + index++ * barSpacing);

				paint.setColor(dp.getColor());
				// Points that are unhighlighted, have a total of zero or less, or carry no
				// entries, including value-only points, show only a grey dot at the baseline.
				if(!dp.highlighted || dp.getTotal() <= 0 || dp.getEntryCount() == 0) {
					// Empty slot: grey dot at the baseline
					paint.setARGB(255, 194, 194, 194);
					c.drawCircle(((float) left+ (left + barWidth)) / 2, (int) (topPadding + barAreaHeight - 2 - barWidth/2), barWidth/2, paint);
					continue;
				}

				if (dp.getEntryCount() > 0) {
					List<Map<String, Double>> entries = dp.getEntries();
					
					int stack = 0;
					
					int i = 0;
					for (Map<String, Double> entry : entries) {
						double s = entry.get("value");
						int color = entry.get("color").intValue();

						barHeight = (int) ((s / step) * pixelScale);
						if(animating && dp.highlighted) {
							barHeight = (int) ((double) barHeight * animationHigh / animationTarget);
						}
						
						paint.setColor(color);
						
						if(entries.size() == 1) {
							// End segments are at least half a bar width high so their rounded
							// part fits.
							if(barHeight < barWidth/2) barHeight = barWidth/2;
							
							float right = barWidth + left;
							float top = barAreaHeight - stack - 2 + topPadding - (barHeight - barWidth / 2);
							float bottom = barAreaHeight - stack - 2 + topPadding - barWidth / 2;
							if(top > bottom) {
								top = bottom;
							}
							
							barRect.set(left, top - 1, right, bottom + 1);
														
							c.drawCircle((left+right)/2, bottom, barWidth/2, paint);
							c.drawCircle((left+right)/2, top, barWidth/2, paint);
						} else if(i == 0) {
							if(barHeight < barWidth/2) barHeight = barWidth/2;
							
							float right = barWidth + left;
							float top = barAreaHeight - stack - 2 + topPadding - barHeight;
							float bottom = barAreaHeight - stack - 2 + topPadding - barWidth / 2;
							if(top > bottom) {
								top = bottom;
							}
							
							barRect.set(left, top - 1, right, bottom + 1);
														
							c.drawCircle((left+right)/2, bottom, barWidth/2, paint);
						} else if(i == entries.size() - 1) {
							if(barHeight < barWidth/2) barHeight = barWidth/2;
							
							float right = barWidth + left;
							float top = barAreaHeight - stack - 2 + topPadding - (barHeight - barWidth / 2);
							float bottom = barAreaHeight - stack - 2 + topPadding;
							if(top >= bottom) top = bottom;
							ShapeDrawable barShape = new ShapeDrawable();
							barShape.setBounds(left, (int) (top - barWidth/2), (int) right, (int) (barWidth/2 + top) + 1);
							barShape.getPaint().setColor(color);
							// Starting at -180 degrees and sweeping 180 clockwise covers the upper
							// half of the circle, which forms the rounded cap.
							barShape.setShape(new ArcShape(-180, 180));
							barShape.draw(c);
							
							barRect.set(left, top - 1, right, bottom + 1);
						} else {
							barRect.set(left, barAreaHeight - stack - 2 + topPadding - barHeight, barWidth + left, barAreaHeight - stack - 2 + topPadding);	
						}

						c.drawRect(barRect, paint);
						
						// The next entry is drawn starting at this segment's top.
						stack += barHeight;
						i++;
					}
				} 
			}
			
			drawTimeLabels(c);
			drawCursor(c);

		}
		catch (Exception e) {
			Logger.d(logTag, "drawBitmap " + e.toString(), e);
		} finally {
			paint.reset();
		}}
	}

	/**
	 * Lets ObjectAnimator drive animationHigh; on views other than BarChartPanel it reads 0 and
	 * ignores writes.
	 */
	public static final Property<View, Float> ANIMATION_HIGH = new Property<View, Float>(
			Float.class, "AnimationHigh") {

		@Override
		public Float get(View object) {
			return readAnimationHigh(object);
		}

		@Override
		public void set(View object, Float value) {
			writeAnimationHigh(object, value);
		}

		public Float readAnimationHigh(View view) {
			if (view instanceof BarChartPanel) {
				return ((BarChartPanel) view).getAnimationHigh();
			}

			return 0f;
		}

		public void writeAnimationHigh(View view, Float value) {
			if (view instanceof BarChartPanel) {
				((BarChartPanel) view).setAnimationHigh(value);
			}
		}
	};

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
	}

	/**
	 * Removes the background while frames are drawn to the surface; end and cancel restore it.
	 */
	@Override
	public void onAnimationStart(Animator animation) {
		animationHigh = 0;
		setBackground(null);
	}

	/**
	 * Sets full height for the final frame, then restores the background colour so normal onDraw
	 * drawing takes over.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		synchronized (lock) {
			setAnimationHigh(animationTarget);
			setBackgroundColor(backgroundColor);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		setBackgroundColor(backgroundColor);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Once the holder is stored, drawRunnable is able to draw; the transparent format applies
		// to the surface's pixels.
		surfaceHolder = getHolder();
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	} 

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Flags a frame, although drawRunnable draws it only while an animation runs.
		surfaceHolder = getHolder();
		needsDraw = true;

		scheduleDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// drawRunnable checks for null, so surface frames stop once the surface is gone.
		surfaceHolder = null;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		synchronized (lock) {
			// Lays out at most once per size change flagged by onMeasure.
			if (needsLayout) {
				layoutBars();
				needsLayout = false;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// A hidden chart paints only the background colour.
		if(!visible) {
			canvas.drawColor(backgroundColor);
		} else {
			drawSeries(canvas);
		}
	}

	public void cancelAnimation() {
		// For a running animator, cancel also fires onAnimationEnd, which sets animationHigh to
		// the full target.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			animator = null;
		}
	}

	/**
	 * Read by drawRunnable and onDraw; only setVisibility changes it.
	 */
	private boolean visible = true;
	
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			visible = true;
			super.setVisibility(visibility);
		} else {
			// Hiding the chart stops a running animation and restores the background before the
			// visibility changes.
			visible = false;
			if(isAnimating()) {
				setBackgroundColor(backgroundColor);
				cancelAnimation();
			}
			super.setVisibility(visibility);
		}
	}

}
