/*
 * Holds what every ad presenter shares: the context, id, optional container and type, plus event
 * dispatch to subscribers through ListenerDispatcher. Showing or hiding the container does nothing
 * when there is none.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAdPresenter
        extends ListenerDispatcher<AdEventListener.AdEvent, AdEventListener>
        implements AdPresenter {
    protected final Context appContext;
    /**
     * Identity of the presenter: equals and hashCode use only this id and the runtime class, so
     * two presenters of one class with the same id are equal whatever their container.
     */
    protected final long adId;
    protected final ViewGroup container;
    protected final AdType adType;

    public BaseAdPresenter(Context context, long adId, ViewGroup container, AdType adType) {
        super();
        this.appContext = Preconditions.requireNonNull(context);
        this.adId = adId;
        this.container = container;
        this.adType = Preconditions.requireNonNull(adType);
    }

    public AdType getAdType() {
        return adType;
    }

    protected void showContainer() {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    protected void hideContainer() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ||
                obj != null && obj.getClass() == getClass() && ((BaseAdPresenter) obj).adId == adId;
    }

    @Override
    public long getId() {
        return adId;
    }

    @Override
    public int hashCode() {
        // Multiplies first, then keeps the low 32 bits of the product.
        return (int) (31 * adId);
    }
}
