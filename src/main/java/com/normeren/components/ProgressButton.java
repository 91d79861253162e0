/*
 * Turns a progress bar into a hold-to-confirm control: pressing starts a 10 ms timer that fills
 * progress while the press lasts and, at the top, resets it and releases the press. Every step
 * acts on the static context_caller rather than on the touched view, so context_caller must be set
 * before touches arrive.
 */
package com.normeren.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressButton extends ProgressBar {
    public ProgressButton(Context context)
    {
        super(context);
    }
    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * One timer per button; each new down cancels the previous one first, so ticks never pile up.
     */
    Timer progressChecker;

    public static ProgressButton context_caller;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Without a registered context_caller the down is refused and this view gets no
            // further events of that gesture.
            if (context_caller == null)
                return false;
            if (progressChecker != null) {
                progressChecker.cancel();
                context_caller.setProgress(0);
            }
            progressChecker = new Timer();
            progressChecker.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (context_caller.isPressed())
                    {
                        context_caller.setProgress(context_caller.getProgress() + 1);
                        // With the default max of 100, about 100 ticks of 10 ms, roughly one
                        // second of holding, fill the bar before it resets and the timer stops.
                        if (context_caller.getProgress() > 99)
                        {
                            context_caller.setProgress(0);
                            // The pressed state is view state, so it is cleared on the view's thread.
                            context_caller.post(new Runnable() {
                                @Override
                                public void run() {
                                    context_caller.setPressed(false);
                                }
                            });
                            progressChecker.cancel();
                        }
                    }
                    else
                    {
                        // After a release, each tick zeroes progress, but the timer keeps running
                        // until the next down or up cancels it.
                        context_caller.setProgress(0);
                    }
                }
            }, 10,10);
            context_caller.setPressed(true);
            return true;
        }

        // UP clears the pressed state, stops the timer and resets progress.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            context_caller.setPressed(false);
            if (progressChecker != null) {
                progressChecker.cancel();
                context_caller.setProgress(0);
            }
        }
        return false;
    }

    public void getCurrentState()
    {
    }
}
