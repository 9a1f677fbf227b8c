/*
 * Sets up every audio screen in a fixed order: onCreate lets the subclass install its layout, then
 * makes the layout's toolbar the action bar and shows the Up arrow only when isParentReachable
 * allows it. onPostCreate reads the toolbar's background colour and primary text colour and passes
 * them to onToolbarSwatchReady. It then queues onDelayedAdLoad on the window so that it runs after
 * the first layout pass. Pressing Up resolves the parent screen through getParentIntent, which
 * walks getParentClassNamesArray, and returns to that parent with the screens above it cleared.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: a screen gives its layout through the setContentView() hook, and the
 * layout's toolbar becomes the action bar, with Up to the screen's parent when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to a parent screen.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names is an activity of this app. The style
         * names the look of the caller's Up button; every style reaches the parent the same way.
         */
        public boolean check(AndromoActivity activity, String style) {
            // Checks only that some parent can be resolved, not whether the screen has turned Up
            // on through isParentReachable.
            return activity.getParentIntent() != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it before it looks for the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created, with the toolbar's colour (-1 when it has none) and the
     * colour of its title.
     */
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    }

    /**
     * Called after the screen's first layout, when an ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById below, because the toolbar lookup finds nothing until
        // the subclass has installed its layout.
        setContentView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, or with the toolbar turned off, the screen keeps
        // whatever action bar its theme gives and gets no Up arrow.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Only a plain colour background yields a colour; a gradient, an image or no
            // background gives -1.
            final int rgb = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            // The attribute is read through the toolbar's own context, so a theme set on the
            // toolbar takes part in the lookup; the TypedArray has to be recycled once the colour
            // is read.
            final TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            final int titleTextColor = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(rgb, titleTextColor);
        }
        // Posting to the decor view runs the call on a later pass of the main loop, after the
        // layout queued by onCreate, instead of during creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Goes through setTitle, so once a toolbar is the action bar the title appears on that
     * toolbar.
     */
    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The base adds no items of its own, whatever
     * addBaseItems says, and shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; any other item, or Up without a
        // parent, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back an existing parent instance and drops the screens above it,
            // and finish removes this screen for the case where the parent is started fresh.
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The intent of the first parent class name that this app declares as an activity, or null.
     */
    Intent getParentIntent() {
        // A name equal to this activity's own class is skipped, so a screen is never its own
        // parent; a name the package manager cannot resolve is skipped too, and a null or empty
        // array gives null.
        final String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                final Intent intent = new Intent().setClassName(this, name);
                if (!name.equals(getClass().getName()) && getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
        }
        return null;
    }
}
