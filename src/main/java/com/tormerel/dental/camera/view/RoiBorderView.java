/*
 * Draws two horizontal lines, one along the top edge and one along the bottom, in a color given at
 * construction (black by default).
 */
package com.tormerel.dental.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 边框
 */
public class RoiBorderView extends View {

    private int borderColor;

    public RoiBorderView(Context context) {
        this(context, Color.BLACK);
    }

    public RoiBorderView(Context context, int color) {
        super(context);
        this.borderColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is built on each draw. The 5-pixel strokes are centered 1 pixel in from the
        // edges, so part of each falls outside the view.
        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStrokeWidth(5.0f);
        int width = getWidth();
        int height = getHeight();
        canvas.drawLine(1.0f, 1.0f, width - 1, 1.0f, paint);
        canvas.drawLine(1.0f, height - 1, width - 1, height - 1, paint);
        super.onDraw(canvas);
    }

}
