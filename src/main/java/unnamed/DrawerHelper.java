/*
 * Wraps an activity's existing layout in a DrawerLayout and controls the drawer. The constructor
 * moves the current content view into the builder's drawer layout and sizes and places the
 * NavigationView. It then adds a custom menu or a header and attaches an ActionBarDrawerToggle. On
 * open and close, the toggle swaps the action bar title and notifies DrawerListener callbacks. The
 * activity must forward syncToggle, onConfigurationChanged and onOptionsItemSelected for the
 * toggle to track its state.
 */
package unnamed;

import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerHelper {
	private DrawerBuilder builder;
	protected DrawerLayout drawerLayout = null;
	protected NavigationView navigationView = null;
	protected ActionBarDrawerToggle drawerToggle = null;

	/**
	 * The activity must already have its content set, because the first child of
	 * android.R.id.content is taken and moved. With no content, getChildAt(0) returns null and the
	 * constructor fails.
	 */
	DrawerHelper(DrawerBuilder builder) {
		this.builder = builder;
		// move content view into frame layout
        ViewGroup contentView = this.builder.activity.findViewById(android.R.id.content);
        View originalContentView = contentView.getChildAt(0);
        ViewGroup originalViewParentGroup = (ViewGroup) originalContentView.getParent();
        // A view that still has a parent can't be added to another, so it is detached before
        // setContentView replaces the layout.
        originalViewParentGroup.removeAllViews();
        this.builder.activity.setContentView(this.builder.contentLayoutRes);
        FrameLayout drawerContent = this.builder.activity.findViewById(this.builder.contentId);
        drawerContent.addView(originalContentView);
        navigationView = this.builder.activity.findViewById(this.builder.menuId);

        // apply configured drawer width and gravity
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        // Width is widthDp, 290 dp by default, converted to pixels. Gravity picks the edge the
        // drawer opens from, and isOpen and close reuse it.
        params.width = DimenUtils.dpToPx(this.builder.widthDp);
        params.gravity = this.builder.gravity;
        navigationView.setLayoutParams(params);
        drawerLayout = this.builder.activity.findViewById(this.builder.drawerLayoutId);
        // A custom menu view takes precedence: headerResId and headerView are used only when no
        // menu view is set.
        if (this.builder.menuView != null) {
        	navigationView.addView(this.builder.menuView);
        } else {
            if (this.builder.headerResId != -1) {
            	inflateHeader(this.builder.headerResId);
            }

            if (this.builder.headerView != null) {
            	addHeaderView(this.builder.headerView);
            }
        }
        setHomeUpEnabled(this.builder.displayHomeAsUp);
        initToggle();
	}

    private void setHomeUpEnabled(boolean enabled) {
        ActionBar ab = builder.activity.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(enabled);
            ab.setHomeButtonEnabled(enabled);
        }
        // Written back so the builder holds the value that was applied.
        builder.displayHomeAsUp = enabled;
    }

	private void initToggle() {
		// openRes and closeRes are passed as the accessibility descriptions for the open and close
		// states.
		drawerToggle = new ActionBarDrawerToggle(builder.activity, /* host Activity */
				drawerLayout, /* DrawerLayout object */
				builder.openRes, /*
								 * "open drawer" description for accessibility
								 */
				builder.closeRes /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				ActionBar ab = builder.activity.getSupportActionBar();
				if (ab != null) {
					// A blank closed title leaves both the title and the options menu untouched.
					if (!StringUtils.isBlank(builder.closedTitle)) {
						ab.setTitle(builder.closedTitle);
						builder.activity.invalidateOptionsMenu();
					}
				}

				// After the title update, each registered DrawerListener receives onClosed with
				// this helper.
				builder.callbacks.dispatch(new DefaultCancelable(), new EventCallback<DefaultCancelable, DrawerListener>() {

					@Override
					public void onEvent(DefaultCancelable event, DrawerListener state) {
						state.onClosed(DrawerHelper.this);
					}
				});
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ActionBar ab = builder.activity.getSupportActionBar();
				if (ab != null) {
					if (!StringUtils.isBlank(builder.openTitle)) {
						ab.setTitle(builder.openTitle);
						builder.activity.invalidateOptionsMenu();
					}
				}

				builder.callbacks.dispatch(new DefaultCancelable(), new EventCallback<DefaultCancelable, DrawerListener>() {

					@Override
					public void onEvent(DefaultCancelable event, DrawerListener state) {
						state.onOpened(DrawerHelper.this);
					}
				});
			}
		};
		// setDrawerListener holds a single listener, so this replaces any set earlier on the
		// layout.
		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * sync the drawer toggle state
	 */
	public void syncToggle() {
		drawerToggle.syncState();
	}

	/**
	 * @see android.support.design.widget.NavigationView#inflateHeaderView(int)
	 */
	public void inflateHeader(int headerResId) {
		navigationView.inflateHeaderView(headerResId);
	}

	/**
	 * forwards configuration changes to the drawer toggle
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * @see android.support.design.widget.NavigationView#addHeaderView(android.view.View)
	 */
	public void addHeaderView(View headerView) {
		navigationView.addHeaderView(headerView);
	}

	/**
	 * lock swipe gestures with the drawer kept open or closed
	 */
	public void lock(boolean open) {
		// true keeps the drawer open and false keeps it closed; unlock restores swiping.
		drawerLayout.setDrawerLockMode(open ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return drawerToggle.onOptionsItemSelected(item);
	}

	/**
	 * unlock swipe gestures
	 */
	public void unlock() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * shows or hides the drawer indicator on the home button
	 */
	public void setIndicatorEnabled(boolean enabled) {
		drawerToggle.setDrawerIndicatorEnabled(enabled);
	}

	public void restoreIndicator() {
		drawerToggle.setDrawerIndicatorEnabled(true);
	}

	public boolean isOpen() {
		// Uses the builder's gravity, the same edge set on the NavigationView's layout parameters.
		return drawerLayout.isDrawerOpen(builder.gravity);
	}

	public void close() {
		drawerLayout.closeDrawer(builder.gravity);
	}
}
