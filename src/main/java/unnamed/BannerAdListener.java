/*
 * Finishes the banner flow for an AdMobPresenter: it puts the loaded banner into its container,
 * reloads it after a visible close, and hides the container when loading fails.
 */
package unnamed;

class BannerAdListener extends AdMobPresenter.AdMobListener {
    final AdMobPresenter presenter;

    BannerAdListener(AdMobPresenter presenter) {
        // The qualified super call creates the inner AdMobListener bound to this presenter, which
        // also starts its timeout timer.
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onShown() {
        super.onShown();
        // The tag is cleared by loadBanner(), so the view is attached once per load
        if (presenter.bannerView.getTag() == null) {
            // Any non-null tag marks the view as attached for the current load.
            presenter.bannerView.setTag(-1);
            int verticalPadding = presenter.getVerticalPadding();
            presenter.container.setPadding(verticalPadding, verticalPadding,
                    verticalPadding, verticalPadding);
            presenter.container.addView(presenter.bannerView);
            presenter.showContainer();
        }
    }

    @Override
    protected void onVisibilityChanged(AdEventListener.VisibilityEvent event) {
        super.onVisibilityChanged(event);
        if (event.isVisible()) {
            presenter.loadBanner();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // The container is hidden even when the failure comes after the timeout and so was not
        // dispatched.
        presenter.hideContainer();
    }
}
