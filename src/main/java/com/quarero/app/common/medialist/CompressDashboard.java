/*
 * Draws a compass: a white ring with the north label above the centre and a red needle rotated
 * about the centre by the heading. setAngle stores the heading, updates the content description
 * and invalidates; onDraw sizes every part from the view's smaller half-side, so it scales with
 * the layout.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.quarero.dcdz.R;

/**
 * Compass of the map player: a ring marked north with a needle pointing along the heading of the
 * current track point (degrees clockwise from north).
 */
public class CompressDashboard extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String north;
    private float angle;

    public CompressDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        north = context.getString(R.string.map_compass_north);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        needlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Starts pointing north, with the content description "0°".
        setAngle(0);
    }

    /** Turns the needle to angle degrees clockwise from north. */
    public void setAngle(float angle) {
        this.angle = angle;
        // Rounded for the description only; the needle still turns by the exact angle.
        setContentDescription(Math.round(angle) + "\u00b0");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 0.9 factor leaves room for the stroke: with a 200 px-wide view, radius is 90 and the
        // stroke is 9, so the ring reaches 94.5, inside the half-width of 100.
        float radius = Math.min(cx, cy) * 0.9f;
        ringPaint.setStrokeWidth(radius / 10);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        textPaint.setTextSize(radius * 0.3f);
        canvas.drawText(north, cx, cy - radius * 0.6f, textPaint);

        needlePaint.setStrokeWidth(radius / 8);
        // save and restore keep the rotation to the needle; the ring and label are drawn
        // unrotated.
        canvas.save();
        canvas.rotate(angle, cx, cy);
        // Drawn upright from a short tail below the centre to near the ring, so at 0 degrees it
        // points up, and the canvas rotation turns it clockwise.
        canvas.drawLine(cx, cy + radius * 0.3f, cx, cy - radius * 0.75f, needlePaint);
        canvas.restore();
    }
}
