/*
 * Stands in when no factory can serve an ad: loading only collapses the container and tells
 * subscribers the ad closed.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public class PlaceholderAd extends BaseAdPresenter implements AdPresenter {
    public PlaceholderAd(Context context, ViewGroup container) {
        // Uses id 0 and the PLACEHOLDER type; the container may be null.
        super(context, 0, container, AdType.PLACEHOLDER);
    }

    @Override
    public void load() {
        hideContainer();
        // The event's visible flag keeps its default of true.
        dispatch(new AdEventListener.VisibilityEvent(this), new EventCallback<AdEventListener.AdEvent, AdEventListener>() {
            @Override
            public void onEvent(AdEventListener.AdEvent event, AdEventListener listener) {
                listener.onAdClosed((AdEventListener.VisibilityEvent) event);
            }
        });
    }
}
