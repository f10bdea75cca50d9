/*
 * Draws a ring chart on a SurfaceView: a light grey full ring, then one coloured arc per
 * ArcSegment, sized by that segment's share of the total and by how much of maxValue the total
 * fills. setData sorts the segments and stores them under lock. It then either starts an
 * ObjectAnimator that drives animationPercent from 0 to 1, or paints a still bitmap into an
 * optional background ImageView. Surface drawing runs on a pool thread through drawTask, which
 * draws only while needsRedraw is set and a surface exists; the SurfaceHolder callbacks keep
 * surfaceHolder current. ArcSegment instances can be reused through a static free list.
 */
package com.obdarel.wearable.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.Collections;
import java.util.List;

public class DashboardSummeryView extends SurfaceView implements Animator.AnimatorListener,
		ValueAnimator.AnimatorUpdateListener,SurfaceHolder.Callback {
	public static final String logTag = "Move/"
			+ DashboardSummeryView.class.getSimpleName();
	private int backgroundColor = Color.WHITE;
	private int width = 0;
	private int height = 0;
	/**
	 * Start-up defaults only: the constructor replaces both radii with dimension resources, and
	 * onMeasure replaces them again from the measured width.
	 */
	private float extRadius = WearableApplication.dpToPx(98);
	private float interRadius = WearableApplication.dpToPx(80);
	/**
	 * Runs from 0 to 1 while animating, and drawChart multiplies each arc's start and sweep by it.
	 */
	private float animationPercent = 0; 
	private boolean animating = false;
	/**
	 * Lets ObjectAnimator read and write animationPercent; a view of any other type reads as 0 and
	 * ignores writes.
	 */
	public static final Property<View, Float> animationPercentProperty = new Property(
			Float.class, "AnimationHigh") {
		@Override
		public Object get(Object object) {
			return readPercent((View) object);
		}

		@Override
		public void set(Object object, Object value) {
			writePercent((View) object, (Float) value);
		}

		public Float readPercent(View object) {
			return (object instanceof DashboardSummeryView) ? Float
					.valueOf(((DashboardSummeryView) object)
							.getAnimationPercent()) : Float.valueOf(0.0f);
		}

		public void writePercent(View object, Float per) {
			if (object instanceof DashboardSummeryView) {
				((DashboardSummeryView) object).setAnimationPercent(per);
			}
		}

	};

	public DashboardSummeryView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setLayerType(View.LAYER_TYPE_NONE, null);
		backgroundColor = getResources().getColor(R.color.dashboard_bg);
		setBackgroundColor(backgroundColor);
		// Without this callback surfaceHolder stays null and drawTask never draws on the surface.
		getHolder().addCallback(this);
		extRadius = context.getResources().getDimension(
				R.dimen.dashboard_summary_view_ext_circle_radius);
		interRadius = context.getResources().getDimension(
				R.dimen.dashboard_summary_view_inter_circle_radius);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Hiding cancels a running animation and restores the background colour, which
		// onAnimationStart cleared.
		if (visibility == View.VISIBLE){
			visible = true;
			super.setVisibility(visibility);
		} else {
			visible = false;
			if (isAnimating()) {
				setBackgroundColor(backgroundColor);
				stopAnimation();
			}
			super.setVisibility(visibility);
		}
	}

	/**
	 * The total at which the ring is full; 0 is treated as a full ring.
	 */
	private long maxValue = 1000;
	private List<ArcSegment> segments = null;

	/**
	 * Sorts ascending by order through compareTo, which is what Collections.sort in setData relies
	 * on.
	 */
	public static class ArcSegment implements Comparable{

		@Override
		public int compareTo(Object obj) {
			return compareOrder((ArcSegment) obj);
		}

		/**
		 * Bit 1 is set by clearState and cleared by obtain; recycle refuses a segment whose bit is
		 * set, and a freshly constructed segment starts with it clear.
		 */
		int flags;
		private float startDegree = 0;
		private float sweepDegree = 0;
		private String label;
		private double value;
		private ShapeDrawable drawable;
		private int color;

		private int order = 0;
		private boolean dirty = true;

		ArcSegment() {
		}
		/**
		 * When true, recycling a flagged segment throws; when false it returns without doing
		 * anything.
		 */
		private static boolean checkInUse = true;

		// Free list of recycled segments, linked through nextInPool.
		static int poolSize = 0;
		static ArcSegment pool = null;
		private static Object poolLock = new Object();
		ArcSegment nextInPool;
        /*
		 * 1. There is a object in the object pool
		        take it: pool = pool.nextInPool
		 *2. There is no object in the object pool
		        Create a new object
		 */
		public static ArcSegment obtain() {
			// Pops the head of the free list under poolLock; only when the list is empty is a new
			// segment built, outside the lock.
			synchronized (poolLock) {
				if (pool != null) {
					ArcSegment msg = pool;
					pool = msg.nextInPool;
					msg.nextInPool = null;
					msg.flags = 0;
					poolSize--;
					return msg;
				}
			}
			return new ArcSegment();
		}
		
		boolean isInUse() {
			return ((flags & 1) == 1);
		}

		/*
		 *1. Verify whether it was recycled
		        2. Recycle it
		 */
		public void recycle() {
			if (isInUse()) {
				  if (checkInUse) {
					  throw new IllegalStateException(
								"This message cannot be recycled because it "
										+ "is still in use.");
				  }
					return;
			}
			clearState();
		}

		/*
		 * 1. Initialize the parameters.
		         2. Add this object to the pool (at most 50), the member parameter is nextInPool.
		         3. Count the pooled objects.
		 */
		void clearState() {
			flags = 1;
			label = null;
			value = 0.0;
			startDegree = 0;
			sweepDegree = 0;
			drawable = null;
			color = 0;

			order = 0;
			dirty = false;
			synchronized (poolLock) {
				if (poolSize < 50) {
					nextInPool = pool;
					pool = this;
					poolSize++;
				}
			}
		}

		/**
		 * Builds a new ShapeDrawable painted in the solid colour and returns this, so a call can
		 * chain as obtain().init(...).
		 */
		public ArcSegment init(String label, int order, double value, int color) {
			this.label = label;
			this.drawable = new ShapeDrawable();
			this.value = value;
			this.color = color;
			this.order = order;

			if (false) {
				drawable.getPaint().setShader(
						new BitmapShader(tintBitmap(null, color),
								Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			} else {
				drawable.getPaint().setColor(color);
			}

			return this;
		}

		public int getColor() {
			return color;
		}

		/**
		 * Any change to either angle marks the segment dirty.
		 */
		public synchronized void setAngles(float start, float sweep) {
			if (this.startDegree != start || this.sweepDegree != sweep) {
				dirty = true;
			}
			this.startDegree = start;
			this.sweepDegree = sweep;
		}

		public synchronized boolean isDirty() {
			return dirty;
		}

		/**
		 * Clears dirty only if both stored angles are within 1 degree of the ones given, e.g.
		 * stored start 10.4 against 11.2 differs by 0.8 and clears it.
		 */
		public synchronized void updateDirty(float start, float sweep) {
			if (Math.abs(startDegree - start) < 1
					&& Math.abs(sweepDegree - sweep) < 1) {
				dirty = false;
			}
		}

		public float getStartDegree() {
			return startDegree;
		}

		public float getSweepDegree() {
			return sweepDegree;
		}

		public void setBounds(int left, int top, int right, int bottom) {

			if (drawable != null) {
				drawable.setBounds(left, top, right, bottom);
			}
		}

		public String getLabel() {
			return label;
		}

		public void addValue(double value) {
			this.value += value;
		}

		/**
		 * Plain subtraction, so a lower order sorts first.
		 */
		public int compareOrder(ArcSegment another) {
			return this.order - another.order;
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A hidden view only fills its background; the chart is drawn under lock so segments and
		// sizes cannot change mid-draw.
		if (visible == false) {
			canvas.drawColor(backgroundColor);
		} else {
			synchronized (lock) {
				drawChart(canvas);
			}
		}

	}

	@SuppressWarnings({ "unchecked" })
	public void setData(final List<ArcSegment> list, long max, boolean needAnim, Handler hd) {
		// Posted to the handler held before hd replaces it, so any animator from an earlier call
		// is cancelled on that thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (animator != null && animator.isRunning()) {
					animator.cancel();
					animator = null;
				}
			}
		});
		maxValue = max;
		if (list != null) {
			// Sorts the caller's list in place by order.
			Collections.sort(list);
		}
		synchronized (lock) {
			this.segments = list;
			totalValue = getTotalValue();
		}
		handler = hd;
		// animating is reset first so startAnimation's guard lets a new animation start even while
		// one is running.
		if (needAnim && visible) {
			animating = false;
			startAnimation();
		} else {
			// Static path: renders the finished chart into a cached bitmap of the view's size and
			// shows it in backgroundView.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setBackgroundColor(backgroundColor);
					if (backgroundView != null && !isAnimating()) {
						if (width > 0 && height > 0) {
							synchronized (lock) {
								Bitmap b = BitmapCache.getHashedBitmap(DashboardSummeryView.class, width, height, 0);
								Canvas c = new Canvas(b);
								drawChart(c);
								backgroundView.setImageBitmap(b);
							}
						}
					}
				}
			});
		}
		// Flags the surface for redrawing too, so the surface updates whichever path was taken
		// above.
		needsRedraw = true;
		scheduleDraw();
		postInvalidate();
	}

	private Runnable touchListener;

	public void setTouchEventDown(Runnable touch) {
		touchListener = touch;
	}

	/**
	 * Returns false for every event; for ACTION_DOWN that means the view receives no further
	 * events of that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& touchListener != null) {
			touchListener.run();
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Same sum as getTotalValue, but read without taking lock.
	 */
	public double getValue() {
		double result = 0d;
		if (segments != null) {
			for (ArcSegment segment : segments) {
				result += segment.value;
			}
		}
		return result;

	}

	/**
	 * Forces a square from the width spec alone; with width 392, extRadius is 196 and interRadius
	 * 196 * 80 / 98 = 160. The integer division halves odd widths downward.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float edge = 1.0f * MeasureSpec.getSize(widthMeasureSpec);
		int w = (int) edge;
		int h = (int) edge;
		if (width != w || height != h) {
			synchronized (lock) {
				width = w;
				height = h;
				extRadius = this.width / 2;
				interRadius = extRadius * 80 / 98;
			}
		}

		setMeasuredDimension(width, height);
	}

	private double totalValue;

	private double getTotalValue() {

		double sum = 0;
		if (segments != null) {
			for (ArcSegment seg : segments) {
				sum += seg.value;
			}
		}
		return sum;
	}

	private final int stepCount = 50;
	/**
	 * Animation length in milliseconds for a total at or above maxValue.
	 */
	private final int maxDuration = 500;
	private Paint paint = new Paint();
	/**
	 * The ring spans 359 degrees, not 360.
	 */
	private float sweepAngle = 359;

	private void drawChart(Canvas canvas) {
		if (canvas == null) {
			return;
		}
		long startMillis = System.currentTimeMillis();
       try {

           Paint paint = this.paint;
           canvas.drawColor(backgroundColor);
           paint.reset();
           paint.setAntiAlias(true);
		   int segmentDrawColor = Color.argb(255, 0xe5, 0xe5, 0xe5);
		   // Grey track drawn under the coloured arcs.
		   BitmapCache.drawRingSegment(canvas, width, height, extRadius, interRadius, 0,
				   359,segmentDrawColor);
           if (segments != null && segments.size() > 0) {
               float endDegree = 359;
               float percentage = 0;
               // Example: totalValue 600 and maxValue 1000 give 0.6, so the arcs fill 359 * 0.6 =
               // 215.4 degrees; totals above maxValue are capped at a full ring.
               if(maxValue == 0){
                   percentage = 1;
               }else{
                   percentage = (float) (totalValue / maxValue);
               }

               if (percentage > 1) {
                   percentage = 1;
               }
               int segmentSize = segments.size();

               endDegree  *= percentage;
               // Walks from the last segment back, each taking its share off endDegree. With
               // values 400 and 200 the last gets 71.8 degrees starting at 143.6, and the first
               // gets 143.6 starting at 0.
               for (int idx = segmentSize-1;idx>=0;idx--) {
                   ArcSegment segment = segments.get(idx);
                   segment.setBounds(0, 0, width, height);
                   float segmentSweepAngle = (float) (sweepAngle * percentage
                           * segment.value / totalValue);
                   endDegree -= segmentSweepAngle;
                   float startDegree = endDegree;
                   float sweepAngle = segmentSweepAngle;
                   // While animating, start and sweep both scale by animationPercent, so the arcs
                   // grow out from 0 degrees together.
                   if(animating){
                       startDegree *=animationPercent*1;
                       sweepAngle *=animationPercent*1;
                   }
                   // the first segment absorbs any rounding remainder so the ring starts at 0
                   if(idx==0){
                       if (endDegree!=0) {
                           Logger.debug(logTag, "startDegree:"+endDegree);
                       }
                       sweepAngle +=endDegree;
                       endDegree=0;
                   }
                   
                   // Shifting the start back by 91 and widening the sweep by 1 makes each arc
                   // reach one degree into the arc drawn before it.
                   BitmapCache.drawRingSegment(canvas, width, height, extRadius, interRadius, startDegree-90-1,
                           sweepAngle+1,segment.getColor());
                   // Records the angles actually drawn, which sets the dirty flag if they changed.
                   segment.setAngles(startDegree, sweepAngle);

               }
           }
           // Message 0 follows every draw; message 2 is sent only when not animating.
           if(handler!=null){
        	   handler.sendEmptyMessage(0); 
           }
            if (!animating) {
                handler.sendEmptyMessage(2);
            } 
       }catch (Exception ex){
     		Logger.error(logTag, "", ex);
     	}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator arg0) {
		scheduleDraw();
	}

	private ObjectAnimator animator = null;

	@Override
	public void onAnimationCancel(Animator arg0) {
		
		animating = false;
		setBackgroundColor(backgroundColor);
	}

	@Override
	public void onAnimationEnd(Animator arg0) {
		animating = false;
		setBackgroundColor(backgroundColor);
		if (backgroundView != null) {
			if (width > 0 && height > 0) {
				synchronized (lock) {
					Bitmap b = BitmapCache.getHashedBitmap(DashboardSummeryView.class, width, height, 0);
					Canvas c = new Canvas(b);
					drawChart(c);
					backgroundView.setImageBitmap(b);
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animator arg0) {
	}

	@Override
	public void onAnimationStart(Animator arg0) {
		setBackground(null);
	}
	
	/**
	 * Runs on a pool thread and holds lock for the whole draw. needsRedraw is cleared only after
	 * drawChart returns, so a failed draw is retried on the next schedule.
	 */
	private Runnable drawTask = new Runnable() {
		@Override
		public void run() {
			synchronized (DashboardSummeryView.this.lock) {
				try {
			if ((DashboardSummeryView.this.needsRedraw) && (DashboardSummeryView.this.surfaceHolder != null)) {
					Canvas canvas = null;
					try {
						canvas = DashboardSummeryView.this.surfaceHolder.lockCanvas();
						DashboardSummeryView.this.drawChart(canvas);
			            DashboardSummeryView.this.needsRedraw = false;
			          } catch (Exception localException) {
			        	  Logger.warn(DashboardSummeryView.logTag, "", localException);
			        	  
			          } finally {
			        	  // lockCanvas can return null, and only a canvas that was actually locked
			        	  // may be posted.
			        	  if (canvas != null) {
		            	  DashboardSummeryView.this.surfaceHolder.unlockCanvasAndPost(canvas);
			        	  }
		              }
				}
			  } catch (Exception ex) {
			  	Logger.warn(DashboardSummeryView.logTag, "surfaceHolder " + ex.toString(), ex);
		      } 
			}
		}
	};
	
	private boolean needsRedraw = true;
	private SurfaceHolder surfaceHolder;
	private boolean visible = true;
	
	/**
	 * Called by the animator through animationPercentProperty; it only flags a redraw, and
	 * onAnimationUpdate queues it.
	 */
	public void setAnimationPercent(Float value) {
		animationPercent = value;
		needsRedraw = true;
	}

	public Float getAnimationPercent() {
		return animationPercent;
	}

	/**
	 * animating is set at once so drawChart starts scaling, while the animator itself is built on
	 * the handler thread.
	 */
	private void startAnimation() {
		if (!animating) {
			animating = true;
			animationPercent = 0;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (animator != null && animator.isRunning()) {
						animator.cancel();
					}
					animator = ObjectAnimator.ofFloat(
							DashboardSummeryView.this, animationPercentProperty,
							new float[] { 0, 1 });
					float percent = 1;
					if(maxValue==0){
						percent = 1;
					}else{
						percent = (float) (totalValue / maxValue);
					}
					
					// Duration scales with the fill: a total of 60% of maxValue gives 300 ms, and
					// anything over 100% gives the full 500.
					int duration = percent > 1 ? maxDuration : (int) (maxDuration*percent);
					animator.setDuration(duration);
					animator.setInterpolator(new AccelerateInterpolator());
					animator.addListener(DashboardSummeryView.this);
					animator.addUpdateListener(DashboardSummeryView.this);
					animating = true;
					animator.start();
					
				}
			});
		}
	}

	private void scheduleDraw() {
		// Each call queues drawTask again; drawTask skips the drawing when needsRedraw is already
		// cleared.
		ThreadPools.getExecutor().execute(drawTask);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = this.getHolder();
		
		// A transparent format lets the view behind show through the unpainted corners of the
		// square surface.
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = this.getHolder();
		this.needsRedraw = true;
		scheduleDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With surfaceHolder null, drawTask skips drawing until the surface is created again.
		surfaceHolder = null;
	}

	public void stopAnimation() {
		// cancel triggers onAnimationCancel, which clears animating and restores the background.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			animator = null;
		}
	}
	
	/**
	 * Bound to the thread that builds the view; setData replaces it with the Handler it is given.
	 */
	private Handler handler = new Handler();
	
	public void setBackgroundView(ImageView view) {
		this.backgroundView= view;
	}
	/**
	 * Guards segments, totalValue, size and radii between the UI thread and the pool thread that
	 * draws.
	 */
	private Object lock = new Object();
	private ImageView backgroundView = null;
	
	/**
	 * Paints the source bitmap's alpha mask in the given colour into a cached bitmap of the same
	 * size.
	 */
	public static Bitmap tintBitmap(Bitmap bitmap, int color) {
		Bitmap b = BitmapCache.getHashedBitmap(DashboardSummeryView.class, bitmap.getWidth(), bitmap.getHeight(), 0);
		Canvas c = new Canvas(b);
		Paint paint = new Paint();
		paint.setColor(color);
		c.drawBitmap(bitmap.extractAlpha(), 0, 0, paint);
		return b;
	}
}
