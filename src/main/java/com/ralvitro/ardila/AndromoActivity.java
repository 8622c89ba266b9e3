/*
 * Gives every screen the same start-up order and up navigation. onCreate lets the subclass set its
 * layout, then installs the toolbar, then posts the ad hook to the decor view. Up navigation rests
 * on findParent. It walks getParentClassNamesArray() in order and keeps the first name the package
 * manager knows as an activity of this app. ParentChecker and onOptionsItemSelected both use it.
 * The abstract hooks are the subclass's share of the contract, read during onCreate and menu
 * handling.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen sets its layout in setContentView(), which onCreate calls;
 * with isToolbarEnabled() the layout's Toolbar becomes the action bar, and when
 * isParentReachable() its home button leads to the first parent named in
 * getParentClassNamesArray(). onDelayedAdLoad() runs once after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen it can navigate up to.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names is an activity of this app.
         *
         * @param activity        an AndromoActivity
         * @param navigationStyle the app's navigation style; every screen passes "material", up
         *                        navigation through the toolbar, the only style this app has
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The cast needs an AndromoActivity; any other Activity throws ClassCastException.
            // navigationStyle is not read.
            return findParent((AndromoActivity) activity) != null;
        }
    }

    /**
     * The first of the activity's parent class names that is declared as an activity of this app,
     * or null.
     */
    private static ComponentName findParent(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            // The ComponentName takes its package from the activity, so only classes of this app's
            // package can match. getActivityInfo throws NameNotFoundException for a class the
            // manifest does not declare. With an empty array the loop never runs and null comes
            // back.
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app; try the next name
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the toolbar lookup finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            // The up arrow appears only when isParentReachable() is true. The same check guards
            // the home-button handling in onOptionsItemSelected, so the arrow and its action
            // always go together.
            if (isParentReachable()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs once the window is attached, after this create has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The home button of the toolbar goes up to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // findParent runs again here to get the target. FLAG_ACTIVITY_CLEAR_TOP brings an
            // existing parent instance to the front and removes the screens above it. finish()
            // then ends this screen, so going up does not stack a new parent on top of it.
            Intent intent = new Intent().setComponent(findParent(this));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its own items.
     *
     * @param inflater      the inflater the screen used
     * @param menu          the options menu
     * @param addBaseItems  whether the base's own items are wanted too; the base has none in this
     *                      app, so the menu is passed on as it is
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleRes) {
        // setTitle reaches the toolbar once it has become the support action bar in onCreate.
        setTitle(titleRes);
    }

    /**
     * Called once after the screen is created, when the ad views can be filled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout (through setContentView(int)).
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's Toolbar (id toolbar) becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen has a parent to navigate up to.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screen's possible parents, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The screen's title for an analytics service; this app reports to none.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's type for an analytics service; this app reports to none.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen shows the details of one item; the base treats both kinds alike.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen colours the window itself; the base leaves the window to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Receives the dark and light colours of a palette taken from a toolbar image, -1 for a colour
     * not found. The toolbars here carry no image, so the base never calls it and the screens
     * colour their controls from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int rgbDark, int rgbLight);
}
