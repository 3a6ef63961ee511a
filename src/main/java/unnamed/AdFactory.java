package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public interface AdFactory {
    /**
     * @param container a view group the ad is placed into, may be <code>null</code> except for banners
     * @param adType    defines an {@link AdPresenter} implementation to be created
     * @return the created {@link AdPresenter}
     */
    AdPresenter createPresenter(Context context, ViewGroup container, AdPresenter.AdType adType);

    /**
     * The registry calls this on every factory before creating a presenter. The first factory that
     * returns true is used.
     */
    boolean canHandle(Context context, AdPresenter.AdType adType);
}
