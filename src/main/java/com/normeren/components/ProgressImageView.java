/*
 * Plays a frame animation in step with an ImageButton press and reports when it finishes:
 * beginAnimation loads animationId and starts it, and invalidateDrawable, called as frames change,
 * stops playback once the button is released or, on the last frame while still pressed, calls
 * onCompleteAnimation. stopAnimation swaps in the ellipse_0 image.
 */
package com.normeren.components;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.normeren.R;

public class ProgressImageView extends androidx.appcompat.widget.AppCompatImageView
        implements Drawable.Callback {

    public ProgressImageView(Context context) {
        super(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    AnimationDrawable frameAnimation;
    Drawable mLastFrame;
    ImageButton sender;
    OnCompletedHandler completedHandler;


    /**
     * ImageButton raises onStartAnimation and onCancelAnimation, while this view raises
     * onCompleteAnimation.
     */
    public interface OnCompletedHandler {
        void onCompleteAnimation(ImageButton sender);
        void onStartAnimation(ImageButton sender);
        void onCancelAnimation(ImageButton sender);
    }

    public void setCompletedHandler(OnCompletedHandler value)
    {
        completedHandler = value;
    }

    boolean oneShot = true;
    public void setOneShot(boolean value)
    {
        oneShot = value;
    }

    /**
     * Must name an AnimationDrawable resource before beginAnimation(ImageButton), whose cast
     * requires it.
     */
    Integer animationId = 0;

    public void setAnimationId(Integer id)
    {
        animationId = id;
    }

    public void beginAnimation()
    {

    }
    /**
     * A null button does nothing; any earlier animation is stopped before the resource is
     * reloaded.
     */
    public void beginAnimation(ImageButton button)
    {

        sender = button;
        if (sender !=null) {
            if (frameAnimation != null)
                frameAnimation.stop();

            setImageResource(animationId);
            frameAnimation = (AnimationDrawable) getDrawable();
            frameAnimation.setOneShot(oneShot);
            if (oneShot)
                frameAnimation.setCallback(this);
            frameAnimation.start();
            // The last frame is captured so invalidateDrawable can detect completion by comparing
            // it with the drawable's current frame.
            mLastFrame = frameAnimation.getFrame(frameAnimation.getNumberOfFrames() - 1);
        }
    }
    public void stopAnimation(ImageButton button)
    {
        setImageResource(R.drawable.ellipse_0);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        super.invalidateDrawable(who);
        // Checked first so a release cancels playback before the last frame can count as
        // completion.
        if (sender != null && !sender.isPressed())
        {
            if (frameAnimation !=null)
               frameAnimation.stop();
            return;
        }

        if(mLastFrame != null && mLastFrame.equals(who.getCurrent())) {
            // The animation has reached its last frame: report completion once
            if (sender !=null)
            {
                if (completedHandler != null)
                    completedHandler.onCompleteAnimation(sender);

                // With sender cleared, later invalidations skip both checks until beginAnimation
                // runs again.
                sender = null;
            }
        }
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
