/*
 * Plays the looping frame animation named by animationId and swaps in a still image to stop,
 * tracking the state in isPlaying.
 */
package com.normeren.components;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

public class WaitingCommandAnimation extends androidx.appcompat.widget.AppCompatImageView
{
    public WaitingCommandAnimation(Context context) {
        super(context);
    }

    public WaitingCommandAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitingCommandAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    Integer animationId = 0;

    public void setAnimationId(Integer id)
    {
        animationId = id;
    }

    AnimationDrawable frameAnimation;

    /**
     * Set only by beginAnimation and stopAnimation; getisPlaying reports this flag, not the
     * drawable's own running state.
     */
    boolean isPlaying = false;

    public boolean getisPlaying()
    {
        return isPlaying;
    }
    public void beginAnimation()
    {
        if (frameAnimation != null)
            frameAnimation.stop();

        setImageResource(animationId);
        frameAnimation = (AnimationDrawable) getDrawable();
        frameAnimation.setOneShot(false);
        frameAnimation.start();
        isPlaying = true;
    }

    public void stopAnimation(int id)
    {
        isPlaying = false;
        // Replacing the image takes the animation off screen; frameAnimation keeps its reference
        // and is stopped by the next beginAnimation.
        setImageResource(id);
    }
}
