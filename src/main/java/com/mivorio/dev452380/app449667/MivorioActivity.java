/*
 * Supplies the lifecycle shared by the audio screens. onCreate calls the subclass's
 * setContentView() and configures the support action bar. onPostCreate reports the theme's
 * colorPrimary and posts the ad hook to the main looper, and onDestroy removes that post if it has
 * not run yet. Up navigation goes through ParentLookup, which checks each name from
 * getParentClassNamesArray() against the PackageManager.
 */
package com.mivorio.dev452380.app449667;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and sets up the toolbar (the theme's action bar): hidden unless isToolbarEnabled(), with an up
 * button when isParentReachable(). Up goes to the first activity named by
 * getParentClassNamesArray() that this app declares. Once the screen's views exist, it hands the
 * toolbar colour to onToolbarSwatchReady and then calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Posting through this main-looper handler, instead of calling the hook directly, runs
     * onDelayedAdLoad on a later main-thread message, after onPostCreate has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme gives no action bar; both flags are
        // then ignored here.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has run, so its views (the inflated control bar too) exist. -1 as
        // the text colour lets the screen take it from its toolbar theme.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        // Posted each time onPostCreate runs, which is once per activity instance, including one
        // recreated after a configuration change.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removing the post keeps onDelayedAdLoad from running on a screen that was destroyed
        // before the message was handled.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The screens inflate their own menu with inflater and end onCreateOptionsMenu here. They all
     * pass false as the last argument; the base adds no items of its own either way.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and only when the screen reports a reachable parent.
        // Any other item, or a parent that no longer resolves, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = ParentLookup.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance and drops the screens above
                // it; finish() removes this screen even when the parent was not on the stack.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once after creation, when the screen is up; screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * toolbarColor is the toolbar's background colour; -1 for either argument means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Sets the screen's layout; called by onCreate before anything else of the screen's.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the activities up navigation may go to, first match wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Finds the activity up navigation goes to: the first of getParentClassNamesArray() that this
     * app declares.
     */
    public static class ParentLookup {

        /**
         * flavour names the look of the parent screens; this app has a single one, so it does not
         * narrow the look-up.
         */
        public boolean isReachable(MivorioActivity activity, String flavour) {
            // The names are resolved again on every call; nothing is cached.
            return findParent(activity) != null;
        }

        static Intent findParent(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    // setClassName takes the package from activity, so only this app's own
                    // activities can match; a name it does not declare fails to resolve and the
                    // next one is tried.
                    Intent intent = new Intent().setClassName(activity, name);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        return intent;
                    }
                }
            }
            // Null for a null array, an empty one, or no declared match; onOptionsItemSelected
            // then falls back to the default handling.
            return null;
        }
    }
}
