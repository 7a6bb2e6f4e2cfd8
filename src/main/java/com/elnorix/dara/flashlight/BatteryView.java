package com.elnorix.dara.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery filled to mLevel percent: green, or yellow while it is charging.
 */
public class BatteryView extends View {
    /**
     * Package-private so the tests in this package can read the last level and charging state set.
     */
    int mLevel;
    boolean mCharging;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter invalidates, so onDraw runs again with the new value.
     */
    public void setmLevel(int level) {
        mLevel = level;
        invalidate();
    }

    public void setmCharging(boolean charging) {
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The terminal takes the right tenth: on a 200-pixel view the body ends at 180.
        float tip = width / 10;
        // The outline, then the terminal on the right.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(1, 1, width - tip, height - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(width - tip, height / 3, width, height * 2 / 3, paint);
        // A missing level arrives as -1, so the fill is kept within 0..100.
        float filled = (width - tip - 6) * Math.max(0, Math.min(mLevel, 100)) / 100f;
        paint.setColor(mCharging ? Color.YELLOW : Color.GREEN);
        // Inset 3 from the outline on each side: at width 200 and level 50 the fill runs from 3 to
        // 90, and at 100 to 177.
        canvas.drawRect(3, 3, 3 + filled, height - 3, paint);
    }
}
