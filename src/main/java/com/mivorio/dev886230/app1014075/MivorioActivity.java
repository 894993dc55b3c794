package com.mivorio.dev886230.app1014075;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the screen's layout through {@link #setContentView()}, makes its
 * toolbar the action bar, and offers Up when a parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The delay after which {@link #onDelayedAdLoad()} runs, so that ads do not slow the start. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the looper of the thread that creates the screen, where delayedAdLoad then runs.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent screens can be reached.
     */
    public static class ActivityHelper {
        /**
         * True when one of the screen's parent classes is another screen of this app.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Skips the screen's own class and any class name that the package manager cannot
            // resolve to an activity.
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar's colour once the toolbar is set up, -1 for a theme-given text colour. */
    protected void onToolbarSwatchReady(int headerColor, int bodyFontColor) {
    }

    /** Called a moment after the screen shows, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds the toolbar only once the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up shows only when a parent is reachable; onOptionsItemSelected handles it
                    // under the same condition.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so it can colour them like its toolbar.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // -1 passes a theme-given text colour, as onToolbarSwatchReady expects.
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and removed on pause. A screen left within a second loads no ads,
        // and each return loads them again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause() so that no ad load runs after the screen has paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Completes the screen's options menu; the screen has inflated its own items into it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up finishes this screen instead of starting the parent, so whatever screen lies
            // below it in the back stack shows.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
