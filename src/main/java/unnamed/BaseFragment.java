/*
 * Base for fragments that use app-wide services: onCreate caches the application component, and
 * the getters delegate to it for model builders, the sync controller and the repository. Those
 * getters need onCreate to have run first, because appComponent stays null until then.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

public abstract class BaseFragment extends Fragment {

    protected NewsApplication.AppComponents appComponent;

    protected BaseThemedActivity getHostActivity() {
        return (BaseThemedActivity) getActivity();
    }

    /**
     * Queries the receiver's current state on each call; when offline it also shows a short toast,
     * so callers can simply return on false.
     */
    protected boolean checkNetwork() {
        boolean isConnected = NewsApplication.getInstance(getContext()).getNetworkReceiver().isConnected();
        if (!isConnected) {
            DialogUtils.showShortToast(getContext(), R.string.network_is_not_available);
        }
        return isConnected;
    }

    protected ModelBuilders getModelBuilders() {
        return appComponent.getModelBuilders();
    }

    protected ArticleController getSync() {
        return appComponent.getSync();
    }

    protected NewsRepository getNewsRepository() {
        return appComponent.getDatabase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appComponent = NewsApplication.getInstance(getContext());
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onUpPressed() {
        return false;
    }

}
