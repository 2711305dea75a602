package com.garvevik.war;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar as the action bar and calls
 * the hooks that a screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to: another class than its own in the
     * screen's parent class names.
     */
    public static class ActivityHelper {
        public boolean isParentReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names) {
                if (!name.equals(activity.getClass().getSimpleName())) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                Drawable background = toolbar.getBackground();
                int color = background instanceof ColorDrawable
                        ? ((ColorDrawable) background).getColor() : -1;
                onToolbarSwatchReady(color, color);
                if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(color);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Ads load once the first frame is queued, so they never hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Lays out the screen; called by onCreate before any view is looked up. */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The app's screen class names, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    /** Called once the toolbar's colour is known; -1 means no colour. */
    protected void onToolbarSwatchReady(int dominantColor, int alternateColor) {
    }

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called after the screen is first shown. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Finishes the options menu that a screen has inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }
}
