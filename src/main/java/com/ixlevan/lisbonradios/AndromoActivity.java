/*
 * Subclasses supply the layout through setContentView(). onCreate installs that layout, makes the
 * toolbar the action bar with Up shown for detail screens or screens with a reachable parent, and
 * colours the status bar on API 21 and later unless the subclass takes over. onPostCreate hands
 * the toolbar colour to onToolbarSwatchReady. onResume schedules onDelayedAdLoad one second out
 * and onPause cancels it, so the ad load only fires if the screen stays resumed that long. Up
 * navigation and AndromoHelper share findParent, which picks the first listed parent class that
 * the package manager knows as an activity.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content and the toolbar, offers Up to the parent
 * screen named in the subclass's parent list, passes the toolbar's colours to the subclass and
 * asks it to load its ad a moment after it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Created with the activity, on the main thread, so the posted ad load runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable instance, so onPause's removeCallbacks cancels exactly what onResume
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up to its parent: only in the "material" (toolbar) style,
     * and only when a class of its parent list is an activity of this app.
     */
    public static class AndromoHelper {
        public boolean isParentReachable(Activity activity, String style) {
            // The style and the type are both checked before the cast, so any other style or
            // activity class gives false without querying the package manager.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            return findParent((AndromoActivity) activity) != null;
        }
    }

    /**
     * Tries the names in list order and returns the first that resolves as an activity of this
     * app's package. It returns null when the list is null or empty, or when no name resolves.
     */
    static ComponentName findParent(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        for (int i = 0; parents != null && i < parents.length; i++) {
            ComponentName component = new ComponentName(activity, parents[i]);
            try {
                // Only whether the lookup succeeds matters; NameNotFoundException means the class
                // is not a declared activity, so the loop moves on.
                activity.getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next one
            }
        }
        return null;
    }

    /** sets the screen's layout; onCreate calls it before the subclass looks up its views */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default, so findParent finds nothing and Up falls through to the framework's
     * handling.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** false lets the base colour the status bar from the theme */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** the toolbar's background colour, -1 for none, and its text colour, -1 for the theme's */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar lookup below finds nothing.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A detail screen shows Up even without a resolvable parent; pressing it then goes
                // straight to super.onOptionsItemSelected.
                boolean up = isDetailActivity() || isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
            }
        }
        // setStatusBarColor exists only from API 21.
        if (!getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21) {
            int colorId = ThemeUtils.resolveAttribute(this, android.support.v7.appcompat.R.attr.colorPrimaryDark);
            // A zero id is skipped, leaving the window's status bar colour as it was.
            if (colorId != 0) {
                getWindow().setStatusBarColor(getResources().getColor(colorId));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable background yields a colour; any other drawable, or no
        // toolbar, gives -1. The text colour is always passed as -1.
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume posts a fresh load 1000 ms later.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so a load left pending from the last resume cannot fire
        // while the screen is paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** the subclasses' menus end here, after they have inflated their own items */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean mustDisplayBadge) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing parent instance and drops the screens above it,
                // and finish() removes this one. When there is no parent, the event goes to the
                // framework.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
