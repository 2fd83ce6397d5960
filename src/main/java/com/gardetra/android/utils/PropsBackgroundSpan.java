/*
 * Replacement span that paints its text in the white colour resource over a solid box of a fixed
 * colour, with the box height set by the constructor and anchored to the line bottom.
 */
package com.gardetra.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.gardetra.Gardetra.R;

class PropsBackgroundSpan extends ReplacementSpan {
    private int backgroundColor = Color.parseColor("#24d2fd");
    private int textColor;
    private int height;

    public PropsBackgroundSpan(Context context, int height) {
        super();
        textColor = context.getResources().getColor(R.color.white);
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The box runs from bottom - height to bottom and is 1 px wider than the text; e.g. height
        // 40 and bottom 100 give a box from y=60 to y=100.
        RectF rect = new RectF(x, bottom - height, x + measureText(paint, text, start, end) + 1, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Returns the rounded text width and leaves fm untouched, so line height comes from the
        // surrounding text.
        int size = Math.round(paint.measureText(text, start, end));
        return size;
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
