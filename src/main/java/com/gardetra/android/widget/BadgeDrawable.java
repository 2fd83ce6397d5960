/*
 * Drawable that shows a count as white bold centred text on a red filled circle near the top-right
 * corner of its bounds. setBadgeCount stores the display string and a visibility flag and requests
 * a redraw; draw reads both.
 */
package com.gardetra.android.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;

public class BadgeDrawable extends Drawable {
    private Paint circlePaint;
    private Paint textPaint;
    private boolean drawBadge;
    private String badgeCount;
    private Rect textRect = new Rect();

    public BadgeDrawable() {
        super();
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(GardetraApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.badge_font_size));

        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public void setBadgeCount(int badgeCount) {
        // Counts above 99 show as "99+"; zero and negatives are hidden through drawBadge rather
        // than drawn.
        if (badgeCount > 99) {
            this.badgeCount = "99+";
        } else {
            this.badgeCount = String.valueOf(badgeCount);
        }

        if (badgeCount > 0) {
            drawBadge = true;
        } else {
            drawBadge = false;
        }

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // This also guards badgeCount, which stays null until setBadgeCount has been called.
        if (!drawBadge)
            return;

        Rect bounds = getBounds();
        float width = bounds.width();

        float height = bounds.height();
        // Radius is half the smaller side minus 1 px; 48x48 bounds give radius 23 and centre (48,
        // about 7.7), so the circle spills past the top and right edges.
        float radius = (Math.min(width, height) - 2) / 2;
        // Measured from the canvas origin, not bounds.left.
        float centerX = width;
        float centerY = radius/3;

        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        textPaint.getTextBounds(badgeCount, 0, badgeCount.length(), textRect);
        float textHeight = textRect.bottom - textRect.top;
        // The baseline drops by half the text's bound height so the digits sit roughly centred on
        // the circle.
        float textY = centerY + (textHeight / 2f);
        canvas.drawText(badgeCount, centerX, textY, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

}
