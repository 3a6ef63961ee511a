/*
 * Shows a Google Mobile Ads banner or interstitial and reports its life cycle to subscribers as
 * AdEventListener events. load builds the SDK object for the type, attaches a new listener and
 * requests an ad, then announces onAdShown at once, before any ad has arrived. Each listener races
 * a five-second timer against the SDK's callbacks, and whichever claims first wins. Either a
 * timeout failure is reported and later SDK callbacks are dropped, or the SDK callbacks flow
 * through and the timer stays silent. The banner and interstitial listener subclasses fill in the
 * onShown and onVisibilityChanged hooks.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import unnamed.AdEventListener.AdEvent;
import unnamed.AdEventListener.Callback;
import unnamed.AdEventListener.FailedEvent;
import unnamed.AdEventListener.LoadedEvent;
import unnamed.AdEventListener.VisibilityEvent;

public class AdMobPresenter extends BaseAdPresenter implements AdPresenter {
    private String adUnitId;

    AdView bannerView;
    InterstitialAd interstitial;

    public AdMobPresenter(Context context, ViewGroup container, Pair<AdType, String> typeId) {
        // Every AdMob presenter gets id 1, so any two of them compare equal under
        // BaseAdPresenter.equals.
        super(context, 1, container, typeId.getFirst());
        adUnitId = Preconditions.requireNonNull(typeId.getSecond());
        // Banners need a container to be placed into; interstitials may pass null.
        if (AdType.BANNER.equals(getAdType())) {
            Preconditions.requireNonNull(container);
        }
    }

    final void loadBanner() {
        // Clearing the tag lets BannerAdListener.onShown attach the view again once the new ad
        // loads. Removing the view first keeps it from being added while it still has a parent.
        bannerView.setTag(null);
        container.removeView(bannerView);
        // Reserves the banner height plus padding above and below before the ad arrives. For
        // example, a 50dp phone banner gets its converted height plus twice the converted 4dp
        // padding.
        container.setMinimumHeight(DimenUtils.dpToPx(bannerView.getAdSize().getHeight()) + getVerticalPadding() * 2);
        bannerView.loadAd(applyTestDevices(new AdRequest.Builder()).build());
    }

    final void loadInterstitial() {
        interstitial.loadAd(applyTestDevices(new AdRequest.Builder()).build());
    }

    final int getVerticalPadding() {
        // Gives 8dp on tablets and 4dp otherwise, in pixels; the same value pads all four sides of
        // the container.
        return DimenUtils.dpToPx(ScreenUtils.isTablet(appContext) ? 8 : 4);
    }

    protected AdRequest.Builder applyTestDevices(AdRequest.Builder builder) {
        // Test devices are added only while logging is on; a null builder is returned unchanged.
        if (builder != null && Logger.enabled) {
            builder.addTestDevice("66CFF37AE8D1C1FB6BF205DF01A4A215");
            builder.addTestDevice("262CC2A402C69A3F5E0E5EC07FD97E1E");
        }
        return builder;
    }

    @Override
    public void load() {
        if (AdType.BANNER.equals(getAdType())) {
            // A fresh view and listener are made on every load, so each load starts its own
            // timeout.
            bannerView = new AdView(appContext);
            // Tablets get the larger full banner size.
            bannerView.setAdSize(ScreenUtils.isTablet(appContext) ? AdSize.FULL_BANNER : AdSize.BANNER);
            bannerView.setAdUnitId(adUnitId);
            bannerView.setAdListener(new BannerAdListener(this));
            loadBanner();
        } else {
            interstitial = new InterstitialAd(appContext);
            interstitial.setAdUnitId(adUnitId);
            interstitial.setAdListener(new InterstitialAdListener(this));
            loadInterstitial();
        }

        // Sent right after the request is made, not when the ad arrives.
        dispatch(new AdEvent(this), new EventCallback<AdEvent, AdEventListener>() {
            @Override
            public void onEvent(AdEvent event, AdEventListener listener) {
                listener.onAdShown(event);
            }
        });
    }

    class AdMobListener extends AdListener {
        private long timeoutMs = 5000;
        private volatile boolean loaded = false;
        private volatile boolean failed = false;

        AdMobListener() {
            // The timer sleeps, then reports a failure with payload 99 only if no SDK callback has
            // claimed first. The event is dispatched from this background thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(timeoutMs);
                        if (tryClaim(true)) {
                            dispatch(new FailedEvent(AdMobPresenter.this, 99),
                                    new EventCallback<AdEvent, AdEventListener>() {
                                        @Override
                                        public void onEvent(AdEvent event, AdEventListener listener) {
                                            listener.onAdFailed((FailedEvent) event);
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        // An interruption during the sleep ends the thread here; it is logged and
                        // nothing is reported.
                        Logger.error(e);
                    }
                }
            }.start();
        }

        /**
         * @param expectFailure expectation of the failure event
         * @return <code>true</code> if the event is legitimate (not expired and the corresponding failure expectation is not violated)
         */
        private boolean tryClaim(boolean expectFailure) {
            boolean result = false;
            // Locking the listener makes the check and set atomic, so the timer and an SDK
            // callback cannot both win. Example: if a load arrives at 3 s, loaded becomes true and
            // the timer's claim at 5 s returns false. If nothing arrives by 5 s, failed becomes
            // true and every later SDK callback is dropped.
            synchronized (this) {
                if (expectFailure) {
                    if (!loaded) {
                        failed = true;
                        result = true;
                    }
                } else {
                    // Every SDK callback, a load failure included, claims as a non-failure and
                    // silences the timer.
                    if (!failed) {
                        loaded = true;
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Hook run once the loaded ad may be displayed; empty here and filled in by the banner and
         * interstitial listeners.
         */
        public void onShown() {

        }

        /**
         * Hook run after the close has been reported; empty here.
         */
        protected void onVisibilityChanged(final VisibilityEvent event) {

        }

        @Override
        public void onAdClosed() {
            if (tryClaim(false)) {
                super.onAdClosed();
                final VisibilityEvent event = new VisibilityEvent(AdMobPresenter.this);
                // Listeners see the event before onVisibilityChanged runs, so a listener that sets
                // visible to false is honoured by the subclass hook.
                dispatch(event, new EventCallback<AdEvent, AdEventListener>() {
                    @Override
                    public void onEvent(AdEvent e, AdEventListener listener) {
                        listener.onAdClosed((VisibilityEvent) e);
                    }
                });

                onVisibilityChanged(event);
            }
        }

        @Override
        public void onAdFailedToLoad(final int errorCode) {
            if (tryClaim(false)) {
                super.onAdFailedToLoad(errorCode);
                // Carries the SDK's error code as the payload.
                dispatch(new FailedEvent(AdMobPresenter.this, errorCode),
                        new EventCallback<AdEvent, AdEventListener>() {
                            @Override
                            public void onEvent(AdEvent e, AdEventListener listener) {
                                listener.onAdFailed((FailedEvent) e);
                            }
                        });
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (tryClaim(false)) {
                super.onAdLeftApplication();
                dispatch(new AdEvent(AdMobPresenter.this), new EventCallback<AdEvent, AdEventListener>() {
                    @Override
                    public void onEvent(AdEvent event, AdEventListener listener) {
                        listener.onAdLeftApp(event);
                    }
                });
            }
        }

        @Override
        public void onAdLoaded() {
            if (tryClaim(false)) {
                super.onAdLoaded();
                final LoadedEvent loadedEvent = new LoadedEvent(AdMobPresenter.this);
                dispatch(loadedEvent, new EventCallback<AdEvent, AdEventListener>() {
                    @Override
                    public void onEvent(AdEvent event, AdEventListener listener) {
                        listener.onAdLoaded((LoadedEvent) event);
                    }
                });

                // A listener that set a CallbackHolder delays showing until it fires the holder.
                // The callback is attached only after dispatch returns, so a fire during dispatch
                // finds none. Without a holder the ad is shown straight away.
                if (loadedEvent.getResult() != null) {
                    loadedEvent.getResult().setCallback(new Callback() {
                        @Override
                        public void onDone() {
                            AdMobListener.this.onShown();
                        }
                    });
                } else {
                    onShown();
                }
            }
        }
    }
}
