/*
 * Applies the bundled fontawesome font to a text view in every constructor, so icon strings such
 * as the picker's arrow glyphs render as symbols.
 */
package com.normeren.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.normeren.R;

public class FontAwesomeTextView extends androidx.appcompat.widget.AppCompatTextView {
    public FontAwesomeTextView(Context context) {
        super(context);
        init();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after super so getContext is available; ResourcesCompat loads the font resource on all
     * API levels.
     */
    private void init() {
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.fontawesome));
    }
}
