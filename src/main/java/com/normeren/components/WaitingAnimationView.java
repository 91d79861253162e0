/*
 * Shows a looping waiting animation with a 30-second timeout: beginAnimation starts the drawable
 * the view already holds and arms a timer that later stops it and broadcasts ON_HIDE_WAITING,
 * while startScaleAnimation grows the view into place and then calls an optional handler.
 */
package com.normeren.components;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;

import java.util.Timer;
import java.util.TimerTask;

public class WaitingAnimationView extends androidx.appcompat.widget.AppCompatImageView implements Drawable.Callback
{
    public WaitingAnimationView(Context context) {
        super(context);
    }

    public WaitingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    AnimationDrawable frameAnimation;
    /**
     * Only the timer from the latest beginAnimation stays armed; cancelling a Timer discards its
     * pending task.
     */
    Timer progressChecker;
    Drawable mLastFrame;

    /**
     * Each call restarts the timeout: calls at 0 s and 20 s cancel the first timer and produce one
     * hide at 50 s.
     */
    public void beginAnimation() {
        if (progressChecker != null) {
            progressChecker.cancel();
        }

        // Stop waiting and hide the indicator after 30 seconds
        progressChecker = new Timer();
        // The task runs on the Timer's own thread, so it posts the stop to the view's thread; it
        // stops the animation started below, whatever drawable the view shows by then.
        progressChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        frameAnimation.stop();
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_HIDE_WAITING);
                    }
                });
            }
        }, 30000);

        // The view must already display an AnimationDrawable, set in layout or earlier, or this
        // cast fails.
        frameAnimation = (AnimationDrawable) getDrawable();
        frameAnimation.setOneShot(false);
        frameAnimation.setCallback(this);
        frameAnimation.start();
    }
    public void startScaleAnimation()
    {
        // Scales from zero to full size about the view's centre over 2000 ms; fillAfter keeps the
        // full-size result once it ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setFillAfter(true);

        startAnimation(scaleAnimation);

        // The listener is attached only when handler is non-null at call time; setting handler
        // afterwards gets no onComplete for this run.
        if (handler != null)
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.onComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    public CompletedHandle handler;
    public interface CompletedHandle
    {
        public void onComplete();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        super.invalidateDrawable(who);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        super.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        super.unscheduleDrawable(who, what);
    }
}
