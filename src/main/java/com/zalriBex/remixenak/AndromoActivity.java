package com.zalriBex.remixenak;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, uses the
 * layout's toolbar as the action bar and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * The screen's views exist once onCreate has run, so the toolbar's colours are handed on
     * here: its background colour, or the theme's primary colour, and the colour of its title.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable ?
                    ((ColorDrawable) background).getColor() :
                    ThemeUtils.getColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
    }

    /** Sets the title that the toolbar shows. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the options menu built by the screen; the flag asks for the app's common menu
     * items, of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad that waited for the screen may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar's background and title colours are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** @return The class names, relative to the package, of the screens that can lead here. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Tells whether a screen can go back up to a parent screen.
     */
    static class ParentResolver {
        /**
         * @return {@code true} if the activity's parent class names name a screen other than
         * itself; every navigation style leads up the same way.
         */
        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String ownName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!ownName.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
