/*
 * Plain view that draws a fixed solid black square from (30,30) to (180,180) in canvas pixels;
 * each constructor clears the will-not-draw flag so onDraw runs.
 */
package com.gardetra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BadgeLevelView extends View {
    Paint paint = new Paint();

    public BadgeLevelView(Context context) {
        super(context);
        
        setWillNotDraw(false);

        invalidate();
    }

    public BadgeLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWillNotDraw(false);
    }

    public BadgeLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setWillNotDraw(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizing is left entirely to View's default measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        paint.setColor(Color.BLACK);
        // The paint keeps its default FILL style, so the square is drawn filled.
        paint.setStrokeWidth(3);
        
        canvas.drawRect(30, 30, 180, 180, paint);
    }
}
