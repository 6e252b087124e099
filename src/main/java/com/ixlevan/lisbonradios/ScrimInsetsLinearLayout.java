/*
 * Lays out children as a LinearLayout, then paints a scrim drawable over the strips covered by the
 * system window insets. The drawable comes from the same styleable array the frame layout uses.
 * Drawing starts once fitSystemWindows has stored the insets, and draw then fills the top, bottom,
 * left and right strips over the children. The drawable's callback is set only while the view is
 * attached.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Reused for all four strips on each frame, so draw creates no objects.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private InsetsCallback insetsCallback;

    /**
     * Just like {@link android.widget.LinearLayout}.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Just like {@link android.widget.LinearLayout}.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the scrim drawable from index 0 of the ScrimInsetsFrameLayout styleable array
        // shared with the frame layout.
        TypedArray attributes =
            context.obtainStyledAttributes(attrs, AppStyles.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();

        // Nothing is drawn until insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position pins the strips to the visible edges; the saved
            // canvas state is restored afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
        return;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is stored, since the caller owns the Rect it passed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children do not apply them again.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable reports invalidations to this view while attached; the reference is
            // cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
