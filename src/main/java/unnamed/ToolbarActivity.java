/*
 * Base for screens that use a toolbar. Subclasses supply the layout and toolbar ids and may
 * override the hooks, and onCreate calls the hooks in a fixed order. The drawerHelper field is set
 * once in onCreate. After that, consumeBackPress, onPostCreate and onConfigurationChanged read it,
 * and each of them skips the drawer when the field is null.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of every screen with a toolbar. onCreate fixes the orientation, sets the layout, makes the
 * toolbar the action bar, builds the drawer delegate and then calls onActivityReady.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    /**
     * The drawer built by createDrawerHelper, or null when the screen has none.
     */
    protected DrawerHelper drawerHelper;

    /**
     * Returns null before onCreate has run, and also for screens whose createDrawerHelper returns
     * null.
     */
    public DrawerHelper getDrawerController() {
        return drawerHelper;
    }

    protected abstract int getLayoutResId();

    public abstract int getToolbarId();

    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    /**
     * If both this and isLandscapeOnly return true, onCreate checks this one first, so portrait
     * wins.
     */
    protected boolean isPortraitOnly() {
        return false;
    }

    protected boolean isLandscapeOnly() {
        return false;
    }

    protected DrawerHelper createDrawerHelper() {
        return null;
    }

    protected void onActivityReady(Bundle savedInstanceState) {
    }

    /**
     * Returning true stops onOptionsItemSelected from passing the item on to the superclass.
     */
    protected boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }

    protected boolean isInteractionBlocked() {
        return false;
    }

    /**
     * An open drawer is closed by back.
     */
    protected boolean consumeBackPress() {
        // Returns false when there is no drawer or the drawer is closed, so the caller handles
        // back as usual.
        if (drawerHelper != null && drawerHelper.isOpen()) {
            drawerHelper.close();
            return true;
        }
        return false;
    }

    protected void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPortraitOnly()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (isLandscapeOnly()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(getLayoutResId());
        Toolbar toolbar = findViewById(getToolbarId());
        // If the layout has no view with getToolbarId, no toolbar becomes the action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // The drawer is made after the layout and action bar are in place, so an override can look
        // up their views. onActivityReady then runs with drawerHelper already set.
        drawerHelper = createDrawerHelper();
        onActivityReady(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate and after saved state is restored, so syncToggle sees the drawer
        // made in onCreate.
        super.onPostCreate(savedInstanceState);
        if (drawerHelper != null) {
            drawerHelper.syncToggle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerHelper != null) {
            drawerHelper.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onToolbarItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
