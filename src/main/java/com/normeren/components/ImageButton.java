/*
 * Makes an image view act as a press button: a down or move touch inside the image dims it and
 * marks it pressed, anything else restores it, and both changes are reported to an optional
 * ProgressImageView.OnCompletedHandler.
 */
package com.normeren.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageButton extends androidx.appcompat.widget.AppCompatImageView
{
    ProgressImageView.OnCompletedHandler completedHandler;

    public void setCompletedHandler(ProgressImageView.OnCompletedHandler value)
    {
        completedHandler = value;
    }

    public ImageButton(Context context) {
        super(context);
        setPressed(false);
    }
    public ImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPressed(false);
    }
    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPressed(false);
    }

    /**
     * Built on the first down or move and never refreshed, so a later drawable change keeps the
     * old hit area.
     */
    private Bitmap bgBitmap;

    /**
     * A BitmapDrawable gives its own bitmap; other drawables are drawn into a new ARGB_8888 bitmap
     * the size of their current bounds.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        Bitmap mutableBitmap = Bitmap.createBitmap(drawable.getBounds().width(),
                drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return mutableBitmap;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (bgBitmap == null)
            {
                bgBitmap = drawableToBitmap(this.getDrawable());
            }

            // Coordinates are checked against the bitmap's pixel size, edges excluded: for a
            // 100x50 bitmap, (40, 20) is inside but (0, 20) and (120, 20) are not.
            if (event.getX() > 0 && event.getY() > 0 && event.getY() < bgBitmap.getHeight() && event.getX() < bgBitmap.getWidth())
            {
                // onStartAnimation fires only on the first inside event of a press, not on every
                // move.
                if (!isPressed())
                {
                    setAlpha(0.6f);
                    setPressed(true);
                    if (completedHandler!=null)
                        completedHandler.onStartAnimation(this);
                }

                return true;
            }
        }

        // Up, cancel and outside touches all end here, so a normal release also fires
        // onCancelAnimation.
        setAlpha(1.0f);
        setPressed(false);
        if (completedHandler!=null)
            completedHandler.onCancelAnimation(this);

        return false;
    }
}
