/*
 * Creates an ad presenter by asking the registered factories, in the order they were added, which
 * of them can handle the requested type. When none can, it falls back to a PlaceholderAd. Every
 * created presenter is then passed to each PresenterCallback held by the inherited listener
 * registry.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AdFactoryRegistry extends ListenerRegistry<PresenterCallback> {
    protected List<AdFactory> factories = new ArrayList<AdFactory>();

    public AdPresenter createPresenter(Context context, ViewGroup container,
                                       AdPresenter.AdType adType) {
        AdPresenter adPresenter;
        List<AdFactory> candidates = new ArrayList<AdFactory>(factories.size());
        // canHandle is called on every factory, even after one has matched; only the first match
        // is used.
        for (AdFactory factory : factories) {
            if (factory.canHandle(context, adType)) {
                candidates.add(factory);
            }
        }

        if (!CollectionUtils.isEmpty(candidates)) {
            adPresenter = CollectionUtils.first(candidates).createPresenter(context, container,
                    adType);
        } else {
            // Assume there is no ads
            adPresenter = new PlaceholderAd(context, container);
        }

        forEach(new Consumer<PresenterCallback>() {
            @Override
            public void accept(PresenterCallback callback) {
                callback.onPresenterCreated(adPresenter);
            }
        });

        return adPresenter;
    }

    public boolean addFactory(AdFactory factory) {
        // Null is refused with false; the same factory can be added more than once.
        return factory != null && factories.add(factory);
    }
}
