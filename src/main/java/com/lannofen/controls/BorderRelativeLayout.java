/*
 * Draws a stroked rectangle on top of the children each time the layout dispatches drawing, with a
 * single Paint set up in the constructor.
 */
package com.lannofen.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lannofen.ble.R;

/**
 * A RelativeLayout framed by a thin white border.
 */
public class BorderRelativeLayout extends RelativeLayout {

    private final Paint paint = new Paint();

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the border lies over them, not under.
        super.dispatchDraw(canvas);
        // Inset by 1 since a 2-pixel stroke is centred on its line: in a 100x50 view the rectangle
        // runs from (1,1) to (99,49), so the stroke covers 0..100 exactly.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
    }
}
