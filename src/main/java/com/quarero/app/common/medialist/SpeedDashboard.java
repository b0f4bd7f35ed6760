/*
 * Draws a speedometer: a white ring with the rounded speed large in its centre and the unit text
 * below it. setSpeed stores the value, updates the content description and invalidates; onDraw
 * sizes ring, stroke and text from the view's smaller half-side.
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
 * Speedometer of the map player: a ring with the speed of the current track point in km/h.
 */
public class SpeedDashboard extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String unit;
    private float speed;

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        unit = context.getString(R.string.map_speed_unit);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Starts at 0, with the content description "0" followed by the unit.
        setSpeed(0);
    }

    /** Shows speed (km/h), rounded to whole km/h. */
    public void setSpeed(float speed) {
        this.speed = speed;
        // Math.round rounds halves up, so 49.5 shows as 50 and 49.4 as 49.
        setContentDescription(Math.round(speed) + " " + unit);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With a 200 by 100 px view, radius is 45 and the stroke 4.5, so the ring stays inside the
        // 50 px half-height.
        float radius = Math.min(cx, cy) * 0.9f;
        ringPaint.setStrokeWidth(radius / 10);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        textPaint.setTextSize(radius * 0.6f);
        // The baseline sits 0.15 radius below the centre so the large digits read as centred.
        canvas.drawText(String.valueOf(Math.round(speed)), cx, cy + radius * 0.15f, textPaint);
        textPaint.setTextSize(radius * 0.25f);
        // The unit is drawn smaller, near the bottom of the ring.
        canvas.drawText(unit, cx, cy + radius * 0.55f, textPaint);
    }
}
