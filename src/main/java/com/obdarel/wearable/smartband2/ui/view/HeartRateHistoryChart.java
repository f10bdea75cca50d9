/*
 * Draws a heart-rate history chart with one column per SportRecord: a horizontal grid, a shaded
 * band for 40–160 bpm, a vertical line per record, an x-axis label per record, and for each record
 * a range bar with dots at its low and high values. setData and setSelectedPosition store state
 * and request a redraw, and onDraw recomputes all layout metrics from the measured size on every
 * pass. isTouchOnBar reuses the column spacing, dot radius and y scale from the last onDraw, so a
 * tap is only mapped correctly after a draw with the same data. On a hit, onTouchEvent sends the
 * column's 1-based position to the Handler given to the constructor.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.sync.SportSummary;

import java.util.List;

public class HeartRateHistoryChart extends View {

	/**
	 * Static, so the decoded icons are shared by every instance and decoded at most once, on the
	 * first onDraw that has data.
	 */
	private static Bitmap noonBitmap;
	private static Bitmap moonBitmap;
	public static final float leftPadding = WearableApplication.dpToPx(18);	
	public static final float topPadding = WearableApplication.dpToPx(20);	
	/**
	 * Top of the y scale: onDraw maps 0–220 bpm onto the full plot height.
	 */
	private final int maxHeartRate = 220;
	private int screenWidth;
	
	private PopupWindow popupWindow;
	
    /**
     * Overwritten for each record inside onDraw's label loop, so outside a draw they hold the last
     * record's values.
     */
    private int  minValue = 0,maxValue = maxHeartRate;

	/**
	 * Filled by isTouchOnBar for the column it tests, and reset to 0 at the start of every test.
	 */
	private int selectedMaxValue = 0,selectedMinValue = 0;
	private long selectedStartMillis = 0,selectedEndMillis = 0;
	
	private boolean isDrawn = false;
	public int selectedIndex = 0;
	private float intervalHorizontal = 0;    // 图中横坐标间距
	
	private float scaleY = 0;  // 纵坐标, 每单位心率对应的像素
	private float pointRadius;
	private float barWidth;
	private List<SportSummary.SportRecord> dataList = null;
	private Handler eventHandler;

	private float   halfStroke   = WearableApplication.dpToPx(1) / 2.0f;
	private final float   textSize  = WearableApplication.dpToPx(12);
	private final float   barSize = WearableApplication.dpToPx(9);
	
	/**
	 * Field initializers run after the View constructor returns, so getContext() already has a
	 * value here.
	 */
	private final float popupHeight = getContext().getResources().getDimensionPixelSize(R.dimen.heart_rate_popmenu_height);
	private final float popupWidth = getContext().getResources().getDimensionPixelSize(R.dimen.heart_rate_popmenu_width);
	
	private final float markerSize = WearableApplication.dpToPx(16);
	private final float labelGap = WearableApplication.dpToPx(10);
	private float   chartLeft    = 0.0f;
	private float   chartBottom   = 0.0f;
	private float   chartTop    = 0.0f;
	private final float labelBottomMargin = WearableApplication.dpToPx(4);

	/**
	 * Index into dataList of the column found by isTouchOnBar, or -1 when the tap fell between
	 * columns.
	 */
	private int currentItem = 0;
	private int mMeasuredWidth;
	private int mMeasuredHeight;
	private int selectedPosition = -1;  // 当前选中的 bar 的位置，-1代表没有选中
	private boolean selectionPending = false;  // 待处理选中位置，在数据设置之后需要重置此标志
	
	private boolean is12Hour = false;   // 当前时间格式是否为12小时格式
	
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * view.
	 */
	private Handler mHandler = new Handler();
	
	public HeartRateHistoryChart(Context context, Handler eventHandler) {
		super(context);
		this.eventHandler = eventHandler;
	}
    
	/**
	 * 设置数据
	 * @param list SportRecord类型的List
	 * @return 绘制标志
	 */
	public boolean setData(List<SportSummary.SportRecord> list) {
		// A new data set clears any tap still waiting to be confirmed.
		selectionPending = false;  // 随着数据集合的重置，之前选中项重置，待外部消息更新
		selectedPosition = 0;
		
		// A null list keeps the previous data and only forces a redraw.
		if (list != null) {
			dataList = list;
		}
		this.invalidate();
		return isDrawn;
	}
	
	/**
	 * 设置选中的 bar的Index
	 * @param index 选中的位置
	 * @return 绘制标志
	 */
	public boolean setSelectedPosition(int index) {
		// Any open popup is dismissed, since it belonged to the earlier selection.
		selectedPosition = index;  
		
		if (popupWindow!=null) {
			popupWindow.dismiss();
		}
		
		this.invalidate();
		return isDrawn;
	}
	
	@Override  
    public void invalidate() {
		Log.i("HR_historyChart", "invalidate = ");
		Log.i("HR_historyChart", "mHandler = "+mHandler);
		// The View superclass constructor runs before this class's field initializers, so an
		// invalidate during construction sees mHandler as null and is skipped. Otherwise the real
		// invalidate is queued on mHandler's looper, which lets callers on other threads request a
		// redraw.
		if (mHandler != null) {  
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					superInvalidate();
				}	        		
    		});
        } 
    }
	
	private void superInvalidate() {
        super.invalidate();
        Log.i("HR_historyChart", "superInvalidate = ");
    }

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Takes the spec sizes whatever the measure mode, so the view fills whatever size its
		// parent offers.
		mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);  
		mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);  
		Log.i("HR_historyChart", "mMeasuredWidth = "+mMeasuredWidth);
		Log.i("HR_historyChart", "mMeasuredHeight = "+mMeasuredHeight);
		
		WindowManager wm = (WindowManager) getContext() 
		        .getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
     
		setMeasuredDimension( mMeasuredWidth, mMeasuredHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("HR_historyChart", "onDraw = ");
		    
		int drawItemcount = 0;
		if (dataList == null || dataList.size() == 0) {
			return;
		}
		
		is12Hour = is12HourFormat();
		
		if (noonBitmap == null) {
			noonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barchat_noon);
		}
		if (moonBitmap == null) {
			moonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.moon);
		}
		
		drawItemcount = dataList.size();
		Log.i("HR_historyChart", "drawItemcount = "+(drawItemcount+2));
		List<SportSummary.SportRecord> dataList1 = dataList;
		int timeItemCount = dataList1.size()+1;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.reset();
		paint.setAntiAlias(true);// 设置画笔为抗锯齿
		paint.setStrokeWidth(0.0f);// 线宽
		
		// One more slot than there are records leaves a slot of margin on each side. Example:
		// width 1080, leftPadding 54, 24 records gives spacing 972 / 25 = 38.88, chartLeft 92.88,
		// and the last column at 92.88 + 23 × 38.88 = 987.12, which is 1080 − 92.88.
		intervalHorizontal  = (mMeasuredWidth - 2.0f * leftPadding) / timeItemCount;

		chartTop      = topPadding;
		// Integer arithmetic: a height of 390 gives a chart bottom of 360, leaving the last
		// thirteenth for the x labels.
		chartBottom  = (this.mMeasuredHeight*12/13);
		// Example: top 60 and bottom 360 give 300 / 220 ≈ 1.36 pixels per bpm.
		scaleY      = (chartBottom - chartTop) / (maxHeartRate );
		chartLeft   = intervalHorizontal + leftPadding;
		barWidth    = barSize;
		pointRadius = barWidth/2;
		
		// 画安全心率区域
		canvas.save();
	    // With the canvas turned −90° about the centre, the point (sx, sy) lands at x = width −
	    // (leftPadding + 4 dp), vertically centred. The label therefore runs bottom-to-top beside
	    // the right end of the band.
	    canvas.rotate(-90f,mMeasuredWidth/2,mMeasuredHeight/2);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
		paint.setARGB(255, 183, 227, 195);
		float sx = mMeasuredWidth/2;
		float sy = (mMeasuredHeight/2)+(mMeasuredWidth/2)-(8*halfStroke+leftPadding);
		String strSafeZone = getContext().getString(R.string.string_heart_safe_zone);
		canvas.drawText(strSafeZone,sx-paint.measureText(strSafeZone)/2,sy,paint);
		canvas.restore();
		
		
		// The shaded band spans 40 to 160 bpm and is drawn before the grid lines, so they appear
		// on top of it.
		float top = chartBottom -scaleY * 160;
		float bottom = chartBottom - scaleY * 40;
		float left  = chartLeft;
		float right = mMeasuredWidth - chartLeft;
		paint.setARGB(87, 183, 227, 195);
		canvas.drawRect(left, top, right, bottom, paint);
		

		// Y轴  每隔20心率值画一根线
		for (int i = 0; i <= maxHeartRate; i += 20) {
			Log.i("HR_historyChart", "draw text i = "+i);
			paint.setARGB(255, 205, 211, 216);
			float startX = chartLeft;
			float endX = mMeasuredWidth - chartLeft;
			Float heartY = chartBottom - i * scaleY;
			canvas.drawLine(startX, heartY, endX, heartY, paint);	
		}

	
		for (int i = 0; i < dataList1.size(); i++) {
			// X 轴
			paint.setARGB(255, 205, 211, 216);
			float heartX = chartLeft + i  * intervalHorizontal ;
			canvas.drawLine(heartX, chartTop, heartX, chartBottom, paint);	
		}
	
		for (int i = 0; i < dataList1.size(); i++) {
			Log.i("HR_historyChart", "i = "+i);
			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
			paint.setARGB(255, 205, 211, 216);
			float stringX = chartLeft + i*intervalHorizontal ;
			float stringY = mMeasuredHeight - labelBottomMargin;

			// 起始时间和结束时间的图标
			if(dataList1.size() == 24){
				if(i == 0 || 23 == i){
					Bitmap bitmap = moonBitmap;
					stringX = stringX - bitmap.getWidth() / 2;
					stringY = stringY - bitmap.getHeight();
					canvas.drawBitmap(bitmap, stringX, stringY, paint);
				}else if( 12 == i){
					Bitmap bitmap = noonBitmap;
					stringX = stringX -bitmap.getWidth() / 2;
					stringY = stringY - bitmap.getHeight();
					canvas.drawBitmap(bitmap, stringX, stringY, paint);					
				}else if (is12Hour) {
					// For example, hour 15 gives 3 and hour 21 gives 9, so hours 3, 6, 9, 15, 18
					// and 21 are labelled.
					int stringInt = i % 12;
					if (stringInt % 3 == 0) {
						String xvalue = String.valueOf(stringInt);
						canvas.drawText(xvalue, stringX - paint.measureText(xvalue)/2, stringY, paint);
					}
				} else {
					if (i % 3 == 0) {
						String xvalue = String.valueOf(i);
						canvas.drawText(xvalue, stringX - paint.measureText(xvalue)/2, stringY, paint);
					}	
				}
			}else{
				// The colour is reset at the top of each iteration, so the red only applies to
				// this record's label.
				if(dataList1.get(i).flagged){
					paint.setARGB(255, 255, 44, 109);
				}
				String barTitle = dataList1.get(i).label;
				stringX = stringX - paint.measureText(barTitle)/2;	
				canvas.drawText(barTitle, stringX, stringY, paint);
			}

			// calorieCount is plotted as the low end of the range and stepCount as the high end.
			minValue = dataList1.get(i).calorieCount;
			maxValue = dataList1.get(i).stepCount;
			Log.i("HR_historyChart", "minValue = "+minValue);
			Log.i("HR_historyChart", "maxValue = "+maxValue);
			// A zero at either end means no reading, and the column is left empty.
			if (minValue != 0 && maxValue != 0) {
				Log.i("HR_historyChart", "draw i = "+i);
				float barLeft = chartLeft + i * intervalHorizontal - pointRadius;
				float barTop = chartBottom - maxValue * scaleY;
				float barRight = chartLeft + i * intervalHorizontal + pointRadius;
				float barBottom = chartBottom - minValue * scaleY;
				
                // The bar is drawn at alpha 51 only when the ends differ. Equal values produce a
                // single dot.
                if (dataList1.get(i).calorieCount != dataList1.get(i).stepCount) {
                	Log.i("HR_historyChart", "draw rect = ");
                	paint.setARGB(255/5, 255, 44, 109);
                	canvas.drawRect(barLeft, barTop, barRight, barBottom, paint);
				}
				
				Log.i("HR_historyChart", "draw cycle = ");
				float pointMaxX = chartLeft + i * intervalHorizontal  ;
				float pointMaxY = chartBottom - maxValue * scaleY ;
				float pointMinX = chartLeft + i * intervalHorizontal;
				float pointMinY = chartBottom - minValue * scaleY ;               
                
				// 最大心率小圆球
				paint.setARGB(255, 255, 44, 109);
				canvas.drawCircle(pointMaxX, pointMaxY, pointRadius,paint);
				
				// 最小心率小圆球
				if (dataList1.get(i).calorieCount != dataList1.get(i).stepCount) {
					Log.i("HR_historyChart", "draw cycle = ");
                    canvas.drawCircle(pointMinX, pointMinY, pointRadius,paint);
                }
				
			}

		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("HR_historyChart", "onTouchEvent");
		// Returning true claims the whole gesture. Only ACTION_UP acts, so a tap is judged where
		// the finger lifts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i("HR_historyChart", "x = " + event.getX());
			Log.i("HR_historyChart", "y = " + event.getY());
			Log.i("HR_historyChart", "ACTION_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指移动时候的动作
			Log.i("HR_historyChart", "ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			Log.i("HR_historyChart", "ACTION_UP");
			Log.i("HR_historyChart", "x = " + event.getX());
			Log.i("HR_historyChart", "y = " + event.getY());
			Log.i("HR_historyChart", "xCurrent:" + getScaleX());
			if (isTouchOnBar(event.getX(), event.getY())) {
				Message handlerMessage = new Message();  
				Bundle handlerBundle = new Bundle();
				// currentItem is non-negative here, because isTouchOnBar returns true only for a
				// valid index.
				int position = currentItem + 1;
                // Only reached when isTouchOnBar finds a hit; the receiver gets the hit bar's
                // 1-based slot (startOfSlot takes slot - 1) under KEY_TOUCH_POSITION.
                handlerMessage.what = 1090;
                handlerBundle.putInt("KEY_TOUCH_POSITION", position);
                handlerMessage.setData(handlerBundle);
                eventHandler.sendMessage(handlerMessage);	
                
                // The flag is cleared again by setData.
                selectionPending = true;  // 标定待处理选中bar，等待外部消息更新
                invalidate();
			}
			break;
		}
		return true;
	}

	//	点击的位置在两个点之间，或者一个点。
	private boolean isTouchOnBar(float x, float y) {
		Log.i("HR_historyChart", " x:" + x);
		Log.i("HR_historyChart", "y:" + y);
		boolean ret = false;
		selectedMaxValue = 0;
		selectedMinValue =  0;
		selectedStartMillis = 0;
		selectedEndMillis = 0;
		if (dataList == null || dataList.size() == 0 ) {
			Log.i("HR_historyChart", "ret:" + ret);
			return ret;
		}

		// Column i sits at shiftedX = (i + 1) × spacing. A tap within two radii after a slot
		// boundary n belongs to column n − 1, and one within two radii before boundary n + 1
		// belongs to column n. Example: spacing 40 and radius 5 with shiftedX 83 gives n = 2 and
		// 83 − 80 = 3 < 10, so column 1 is chosen. A tap in the first slot's left zone gives −1.
		float shiftedX = x - leftPadding;
		if (shiftedX < 0) {
			shiftedX = 0;
		}
		int n = (int) (shiftedX / intervalHorizontal);
		Log.i("HR_historyChart", "n:" + n);
		Log.i("HR_historyChart", "intervalHorizontal:" + intervalHorizontal);
		if (shiftedX - n * intervalHorizontal < pointRadius * 2) {
			currentItem = n - 1;
		} else if ((n + 1) * intervalHorizontal - shiftedX < pointRadius * 2) {
			currentItem = n;
		} else if (currentItem != -1) {
			currentItem = -1;
		}
		Log.i("HR_historyChart", "currentSeclectItem:" + currentItem);
		// The size check guards taps right of the last column, where n − 1 or n can reach
		// dataList.size().
		if (currentItem != -1 && currentItem < dataList.size() ) {
			selectedMaxValue = dataList.get(currentItem).stepCount;
			selectedMinValue = dataList.get(currentItem).calorieCount;
			selectedStartMillis = dataList.get(currentItem).startMillis;
			selectedEndMillis = dataList.get(currentItem).endMillis;
			

			// A hit needs a drawn, non-inverted column and a y between the high dot's top and the
			// low dot's bottom, each widened by one extra radius.
			ret = (selectedMaxValue>= selectedMinValue 
											&& (selectedMaxValue>0 && selectedMinValue >0 )) 
											&& y > chartBottom  - selectedMaxValue* scaleY - pointRadius * 2
											&& y < chartBottom  - selectedMinValue * scaleY + pointRadius * 2;				
		}
		Log.i("HR_historyChart", "ret:" + ret);
		return ret;
	}
	private boolean is12HourFormat() {
		String strTimeFormat = Settings.System.getString(
				this.getContext().getContentResolver(), Settings.System.TIME_12_24);
		Log.d("HR_historyChart", "strTimeFormat:" + strTimeFormat);
		// 如果 time_12_24 为空，则显示12小时格式
		if (strTimeFormat == null || (strTimeFormat != null && strTimeFormat.equals("12"))) {
			return true;
		} else {
			return false;
		}
	}
}
