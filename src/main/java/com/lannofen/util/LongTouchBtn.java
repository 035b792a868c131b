/*
 * Adds auto-repeat to a Button: ACTION_DOWN schedules a runnable after the system long-press
 * timeout, the runnable calls the listener and posts itself again every interval milliseconds, and
 * UP or CANCEL removes it. Every event is still passed to the Button, so clicks and pressed state
 * work as usual.
 */
package com.lannofen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

/**
 * A Button that, held past a long press, calls its LongTouchListener every interval until it is
 * released. A touch listener set on it still sees every event first.
 */
public class LongTouchBtn extends Button {

    public interface LongTouchListener {
        void onLongTouch();
    }

    private LongTouchListener longTouchListener;
    /**
     * Milliseconds between repeats; with 0 the runnable posts itself with no delay and runs again
     * on the next pass of the message loop.
     */
    private int interval;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            longTouchListener.onLongTouch();
            // Posted again after the call returns, so each gap counts from the end of a call.
            postDelayed(this, interval);
        }
    };

    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLongTouchListener(LongTouchListener listener, int intervalMs) {
        longTouchListener = listener;
        interval = intervalMs;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (longTouchListener != null) {
                    // A listener set while the finger is already down takes effect only from the
                    // next press.
                    postDelayed(repeat, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing by the same Runnable stops whichever step is pending, the first delayed
                // call or a later repeat.
                removeCallbacks(repeat);
                break;
        }
        return super.onTouchEvent(event);
    }
}
