/*
 * Animates a scroll position in two modes: a plain scroll over a fixed distance and time, and a
 * fling whose distance and duration follow from the start velocity. startScroll or fling records
 * the start, the end and a start time. Each later update call reads the animation clock and moves
 * the current position toward the end, so callers poll update and then read getCurrY. A static
 * spline table, built once, gives the share of fling distance covered at each hundredth of the
 * fling time.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class OverScroller{
/**
 * Exponent linking fling distance to duration. It is about 2.73, so DECELERATION_RATE - 1 is about
 * 1.73 in the fling formulas.
 */
private static float DECELERATION_RATE = (float) (Math.log(0.75) / Math.log(0.9));
private static float PHYSICAL_COEFF = 800.0F;
private static float INFLEXION = 0.4F;
private static float P_2 = 1.0F - INFLEXION;
// Normalized fling distance sampled at 101 points of normalized time
private static final float[] SPLINE_POSITION = new float[101];
private static float VISCOUS_FLUID_SCALE;
private static float VISCOUS_FLUID_NORMALIZE;

// 0 = plain scroll, 1 = fling
private int RUN_MODE=0;
private boolean mFinished=true;
private Interpolator mInterpolator;
private long mStartTime;
private int mDuration;
private int mStartX;
private int mStartY;
private int mCurrX;
private int mCurrY;
private float mDeltaX;
private float mDeltaY;
private float mDurationReciprocal;
private int mFinalX;
private int mFinalY;
private int mMinX;
private int mMaxX;
private int mMinY;
private int mMaxY;
private boolean mFlywheel;
private float mVelocity;
private final float mPpi;
private float mDeceleration;

    static {
        // x_min is set once, outside the loop, so each sample's search starts from the previous
        // sample's answer. This works because alpha only grows and the time curve rises with x.
        float x_min = 0.0f;
        for (int i = 0; i <= 100; i++) {
            final float alpha = i / 100.0f;
            float x_max = 1.0f;
            // Bisection for the spline parameter whose value matches alpha
            while (true) {
                float x = (x_max - x_min) / 2.0f + x_min;
                float coef = 3.0f * x * (1.0f - x);
                float tx = ((1.0f - x) * INFLEXION + P_2 * x) * coef + x * x * x;
                if (Math.abs(tx - alpha) < 1e-05) {
                    // Stores the distance curve x^3 + 3x(1-x) at the parameter found, so
                    // SPLINE_POSITION[i] is the distance fraction at time fraction i/100.
                    SPLINE_POSITION[i] = x * x * x + coef;
                    break;
                }
                if (tx > alpha) {
                    x_max = x;
                    continue;
                }
                x_min = x;
            }
        }
        SPLINE_POSITION[100] = 1.0f;
        VISCOUS_FLUID_SCALE = 8.0f;
        VISCOUS_FLUID_NORMALIZE = 1.0f;
        // NORMALIZE is 1 at first so that viscousFluid(1) runs unscaled. Its reciprocal then makes
        // viscousFluid(1) return exactly 1.
        VISCOUS_FLUID_NORMALIZE = 1.0f / viscousFluid(1.0f);
    }

 public OverScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }
    public OverScroller(Context context, Interpolator interpolator, boolean flywheel) {
        mInterpolator = interpolator;
        mPpi = context.getResources().getDisplayMetrics().density * 160.0f;
        mDeceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        mFlywheel = flywheel;
    }
    // Earth gravity in inches per second squared, scaled by pixels per inch and friction
    private float computeDeceleration(float friction) {
        return 386.0878f * mPpi * friction;
    }
    
    public final boolean isFinished() {
        return mFinished;
    }
    public final void setFinished(boolean finished){
    	mFinished=finished;
    }
    public final int getCurrY() {
        return mCurrY;
    }
    /**
     * Starts from the fling's initial speed and falls linearly with the milliseconds since
     * mStartTime. fling uses it to carry momentum into a new fling.
     */
    public float getCurrVelocity() {
        return mVelocity - mDeceleration * timePassed() / 2000.0f;
    }
    public final int getStartY() {
        return mStartY;
    }
    public final int getFinalY() {
        return mFinalY;
    }
    /**
     * Returns false only when nothing was running. The call that reaches the end still returns
     * true after setting the final position, so a polling loop gets one last frame.
     */
    public boolean update() {
        if (mFinished) {
            return false;
        }
        final int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        if (timePassed < mDuration) {
            switch (RUN_MODE) {
            case 0: {
                // Fraction of the duration elapsed, from 0 to just under 1. It is shaped by the
                // interpolator, or by viscousFluid when none was given.
                float x = timePassed * mDurationReciprocal;

                if (mInterpolator == null)
                    x = viscousFluid(x);
                else
                    x = mInterpolator.getInterpolation(x);

                mCurrX = mStartX + Math.round(x * mDeltaX);
                mCurrY = mStartY + Math.round(x * mDeltaY);
                break;
            }
            case 1: {
                final float t = (float) timePassed / mDuration;
                // Because timePassed < mDuration, t is below 1, index is at most 99 and index + 1
                // stays inside the table. For t = 0.255, index is 25 and the result lies halfway
                // between entries 25 and 26.
                final int index = (int) (100.0f * t);
                final float t_inf = index / 100.0f;
                final float t_sup = (index + 1) / 100.0f;
                final float d_inf = SPLINE_POSITION[index];
                final float d_sup = SPLINE_POSITION[index + 1];
                final float distanceCoef = (t - t_inf) / (t_sup - t_inf) * (d_sup - d_inf) + d_inf;

                mCurrX = mStartX + Math.round(distanceCoef * (mFinalX - mStartX));
                mCurrX = Math.min(mCurrX, mMaxX);
                mCurrX = Math.max(mCurrX, mMinX);

                mCurrY = mStartY + Math.round(distanceCoef * (mFinalY - mStartY));
                mCurrY = Math.min(mCurrY, mMaxY);
                mCurrY = Math.max(mCurrY, mMinY);

                if (mCurrX == mFinalX && mCurrY == mFinalY) {
                    mFinished = true;
                }

                break;
            }
            default:
                break;
            }
        } else {
            // Once the time is up, or at once when the duration is 0, the position jumps to the
            // end and the animation is marked finished.
            mCurrX = mFinalX;
            mCurrY = mFinalY;
            mFinished = true;
        }
        return true;
    }

    public void startScroll(int startX, int startY, int dx, int dy,int duration) {
        RUN_MODE=0;
        mFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;
        mFinalX = startX + dx;
        mFinalY = startY + dy;
        mDeltaX = dx;
        mDeltaY = dy;
        mDurationReciprocal = 1.0f / mDuration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY,
    		int minX, int maxX, int minY, int maxY) {
    	// In flywheel mode, a fling started while another is running adds the old speed, split
    	// along the old direction. This happens only when both axis signs agree with the new
    	// velocity.
    	if (mFlywheel) {
            if( !mFinished){
 		   float oldVel = getCurrVelocity();

           float dx = (float) (mFinalX - mStartX);
           float dy = (float) (mFinalY - mStartY);
           float len = (float) Math.sqrt(dx * dx + dy * dy);

           float oldVelocityX = (dx / len) * oldVel;
           float oldVelocityY = (dy / len) * oldVel;
           if (Math.signum(velocityX) == Math.signum(oldVelocityX) && Math.signum(velocityY) == Math.signum(oldVelocityY)) {
               velocityX += oldVelocityX;
               velocityY += oldVelocityY;
           }

          }
       }
         RUN_MODE=1;
        mFinished = false;
        final float velocity = (float) java.lang.Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        mVelocity = velocity;
        // A speed of 2000 px/s gives 0.4 × 2000 / 800 = 1, so param is 0, the duration is 1000 ms
        // and the distance is 800 px. A speed of 0 gives a log of negative infinity, which makes
        // both the duration and the distance 0.
        double param = Math.log(INFLEXION * velocity / PHYSICAL_COEFF);
        mDuration = (int) (1000.0 * Math.exp(param / (DECELERATION_RATE - 1.0)));
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mStartY = startY;

        // Unit direction of the velocity. At zero speed both values are 1, which avoids dividing
        // by zero and does no harm because the distance is then 0.
        final float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        final float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        final int totalDistance = (int) (PHYSICAL_COEFF * Math.exp(param * (DECELERATION_RATE / (DECELERATION_RATE - 1.0))));
       
        mMinX = minX;
        mMaxX = maxX;
        mMinY = minY;
        mMaxY = maxY;

        mFinalX = Math.round(totalDistance * coeffX) + startX;
        mFinalX = Math.min(mFinalX, mMaxX);
        mFinalX = Math.max(mFinalX, mMinX);

        mFinalY = Math.round(totalDistance * coeffY) + startY;
        mFinalY = Math.min(mFinalY, mMaxY);
        mFinalY = Math.max(mFinalY, mMinY);
    }

    static float viscousFluid(float x) {
        x *= VISCOUS_FLUID_SCALE;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            // At x = 1 the first branch gives 1 - 1 + exp(-1), which equals start, so the two
            // pieces meet there. The second branch rises toward 1 as x grows.
            final float start = 0.36787945f;
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = x * (1.0f - start) + start;
        }
        return x * VISCOUS_FLUID_NORMALIZE;
    }
    
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }
    
    

}
