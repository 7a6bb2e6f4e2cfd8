/*
 * Shows the time as HH:mm:ss, refreshed by one Runnable that sets the text and then reposts itself
 * on the view's handler 1000 ms later. Attaching to a window starts the chain, and detaching
 * removes the pending post, so the clock only ticks while attached.
 */
package com.elnorix.dara.flashlight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the current time and refreshes it every second while it is attached to a window.
 */
public class DigitalClock extends TextView {
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            setText(format.format(new Date()));
            postDelayed(this, 1000);
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once at once so the time appears without waiting a second, and each run queues the
        // next.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
