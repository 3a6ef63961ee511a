/*
 * Collects settings for a navigation drawer and passes itself to DrawerHelper, whose constructor
 * reads these protected fields directly. The defaults use the view_drawer layout with its content,
 * menu and drawer-layout ids. They also set a 290 dp drawer at the start edge and show the home
 * button as up.
 */
package unnamed;

import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mirero.news.R;

public final class DrawerBuilder extends LazyHolder {

	protected int widthDp = 290;
	protected AppCompatActivity activity = null;
	protected String openTitle = null;
	protected String closedTitle = null;
	protected int gravity = GravityCompat.START;
	protected boolean displayHomeAsUp = true;
	protected View headerView = null;
	protected View menuView = null;
	protected int headerResId = -1;
	protected int contentLayoutRes = R.layout.view_drawer;
	protected int contentId = R.id.drawer_content;
	protected int menuId = R.id.drawer_menu;
	protected int drawerLayoutId = R.id.drawer_layout;
	protected int openRes = -1;
	protected int closeRes = -1;

	protected Dispatcher<DefaultCancelable, DrawerListener> callbacks = new ListenerDispatcher<DefaultCancelable, DrawerListener>();

	@Override
	protected Object create() {
		// The lazy holder's create step builds a new DrawerHelper from the current settings.
		return build();
	}

	@Override
	protected void destroy() {
		throw new UnsupportedOperationException();
	}

	public DrawerHelper build() {
		return new DrawerHelper(this);
	}

	/**
	 * Read only when DrawerHelper creates its toggle, so it has effect only if set before build.
	 * An unset value of -1 is passed through unchanged.
	 */
	public DrawerBuilder setOpenRes(int openRes) {
		this.openRes = openRes;
		return this;
	}

	public DrawerBuilder setActivity(AppCompatActivity activity) {
		ensureNotBuilt();
		this.activity = activity;
		return this;
	}

	public DrawerBuilder setMenuView(View menuView) {
		ensureNotBuilt();
		this.menuView = menuView;
		return this;
	}

	public DrawerBuilder setDisplayHomeAsUp(boolean displayHomeAsUp) {
		ensureNotBuilt();
		this.displayHomeAsUp = displayHomeAsUp;
		return this;
	}

	public DrawerBuilder setCloseRes(int closeRes) {
		this.closeRes = closeRes;
		return this;
	}

	public DrawerBuilder setGravity(int gravity) {
		ensureNotBuilt();
		this.gravity = gravity;
		return this;
	}
}
