/*
 * Stand-in for com.facebook.login.widget.ProfilePictureView of the Facebook Android SDK (not
 * served as a usable jar). Written from its callers in this app: a view that shows the picture of
 * the profile set with setProfileId, cropped to a circle when setCropped(true). The stand-in's
 * users have no photos, so the picture is the first letter of the profile's name on a colour
 * made from the profile id.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.facebook.Profile;

public class ProfilePictureView extends FrameLayout {
    private String profileId;
    private boolean cropped;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProfilePictureView(Context context) {
        super(context);
        init();
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
        invalidate();
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        invalidate();
    }

    private String initial() {
        Profile profile = Profile.getCurrentProfile();
        String name = profile != null && profileId != null && profileId.equals(profile.getId())
                ? profile.getName() : null;
        return name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (profileId == null || w == 0 || h == 0) {
            return;
        }
        int hash = profileId.hashCode();
        backgroundPaint.setColor(Color.rgb(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
        float size = Math.min(w, h);
        if (cropped) {
            canvas.drawCircle(w / 2f, h / 2f, size / 2f, backgroundPaint);
        } else {
            canvas.drawRect(0, 0, w, h, backgroundPaint);
        }
        textPaint.setTextSize(size / 2f);
        float y = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initial(), w / 2f, y, textPaint);
    }
}
