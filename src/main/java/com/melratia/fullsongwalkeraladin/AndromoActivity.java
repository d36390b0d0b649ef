package com.melratia.fullsongwalkeraladin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays out the subclass's content through setContentView()
 * and makes its toolbar the action bar. Once the subclass's own onCreate has finished, the
 * toolbar's colours are handed to onToolbarSwatchReady, so the subclass can colour the views it
 * has set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    static class ParentChecker {

        /**
         * True when a class of the activity's parent class names is another activity of this app.
         * style names the navigation style the screen is drawn in; every style goes up the same
         * way.
         */
        boolean check(AndromoActivity activity, String style) {
            for (String parentName : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + parentName;
                if (!className.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(
                                new Intent().setClassName(activity, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Lays out the screen's content.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is set up, with the toolbar's colour and the colour its title is
     * drawn in.
     */
    protected abstract void onToolbarSwatchReady(int rgb, int titleTextRgb);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarTheme = ThemeUtil.getResourceAttribute(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && toolbarTheme != 0) {
            int rgb = ThemeUtil.getThemeColor(this, toolbarTheme);
            onToolbarSwatchReady(rgb, ThemeUtil.getContrastingColor(rgb));
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Called when an ad that waited for the screen can be shown; the base screen shows none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu the subclass has inflated. withCommonItems asks for the items all
     * screens share; this app has none, so the menu stays as inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
