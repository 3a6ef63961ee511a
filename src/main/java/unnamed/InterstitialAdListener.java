/*
 * Completes the interstitial flow: it shows the ad once it is loaded and may be displayed, and
 * loads the next one after a close that left visible set.
 */
package unnamed;

class InterstitialAdListener extends AdMobPresenter.AdMobListener {
    final AdMobPresenter presenter;

    InterstitialAdListener(AdMobPresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Showing is skipped when the SDK reports no loaded ad.
        if (presenter.interstitial.isLoaded()) {
            presenter.interstitial.show();
        }
    }

    @Override
    protected void onVisibilityChanged(AdEventListener.VisibilityEvent event) {
        super.onVisibilityChanged(event);
        if (event.isVisible()) {
            presenter.loadInterstitial();
        }
    }
}
