/*
 * Holds no state: the private constructors prevent instances, and StyleableIds exposes
 * R.styleable.ScrimInsetsView under the ScrimInsetsFrameLayout name.
 */
package com.ixlevan.lisbonradios;

/**
 * The styleables that the app's custom views read, under the names they use.
 */
public final class AppStyles {
    private AppStyles() {
    }

    public static final class StyleableIds {
        private StyleableIds() {
        }

        /** index 0: the drawable drawn over the system-window insets */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }
}
