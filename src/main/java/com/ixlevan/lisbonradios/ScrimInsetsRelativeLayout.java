/*
 * Lays out children as a RelativeLayout, then paints a scrim drawable over the edge strips set by
 * the system window insets. The drawable is read from the ScrimInsetsFrameLayout styleable array.
 * fitSystemWindows saves the insets and enables drawing when a drawable exists. draw then covers
 * the top, bottom, left and right strips over the children. The drawable's callback is bound to
 * this view only while it is attached.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    /**
     * A single Rect is reused for each strip, so each frame is drawn without allocating.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private InsetsCallback insetsCallback;

    /**
     * Just like {@link android.widget.RelativeLayout}.
     */
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Just like {@link android.widget.RelativeLayout}.
     */
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The scrim drawable is taken from index 0 of the styleable array; if it is absent, no
        // strips are painted.
        TypedArray attributes =
            context.obtainStyledAttributes(attrs, AppStyles.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();

        // Drawing is off until fitSystemWindows hands over insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips fixed on screen while content
            // scrolls; restoreToCount removes the translation.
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
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied because the Rect passed in is the caller's.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets so that child views do not inset themselves as well.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // While attached, the drawable's invalidations redraw this view; the link is dropped
            // on detach.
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
