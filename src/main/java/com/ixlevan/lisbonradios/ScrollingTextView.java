/*
 * A TextView that always reports itself as focused and passes only focus gains, never losses, on
 * to TextView.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        // TextView behaviour that checks isFocused acts as if focused even when another view holds
        // focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is not passed to super, so TextView never runs its focus-loss handling
        // here.
        if (focused) {
            super.onFocusChanged(focused,direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The window-focus change is likewise forwarded only when focus is gained.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
