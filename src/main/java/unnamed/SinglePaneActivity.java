/*
 * Hosts a single fragment in the container from getFragmentContainerId. It asks createFragment for
 * a fragment only when the fragment manager has none there. The Back key and the Up button are
 * offered to that fragment first.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mirero.news.R;

public abstract class SinglePaneActivity extends BaseThemedActivity {
    protected final String fragmentKey = "fragment_key";
    private Fragment fragment;
    protected abstract Fragment createFragment();
    public <T extends Fragment> T getFragment() {
        // Unchecked cast to the caller's chosen type; a mismatch throws ClassCastException where
        // the result is used.
        return (T) fragment;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_onepane;
    }
    protected int getFragmentContainerId() {
        return R.id.main_fragment;
    }
    /**
     * The cast needs the hosted fragment to be a BaseFragment. Back is swallowed when the fragment
     * handles it.
     */
    protected boolean isFragmentConsumingBack() {
        BaseFragment fragment = getFragment();
        return fragment != null && fragment.onBackPressed();
    }
    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment, so it is reused
        // rather than added twice.
        fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());

        if (fragment == null) {
            fragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(getFragmentContainerId(), fragment).commit();
        }
    }
    @Override
    public void onBackPressed() {
        if (!isFragmentConsumingBack()) {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns false without reaching super when the fragment handles it. All other
        // items go to super.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                BaseFragment fragment = getFragment();
                if (fragment != null && fragment.onUpPressed()) {
                    handled = false;
                }
                break;
        }
        return handled && super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            // Stores the hosted fragment in the saved state under "fragment_key".
            getSupportFragmentManager().putFragment(outState, "fragment_key", fragment);
        }
    }
}
