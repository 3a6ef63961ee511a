/*
 * Shows a splash layout for 300 ms and then hands control to a SplashFlow callback. The flow
 * restores billing, may show an interstitial ad, and opens HomeActivity when the ad closes or
 * fails. finishActivity fetches the callback kept by the task fragment and attaches the current
 * activity to it. startAd uses the appComponent set in onDelayComplete, so on a non-first open
 * that step must run first.
 */
package com.mirero.news.presentation.activity.impl;

import android.content.Context;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

import unnamed.AdEventListener;
import unnamed.AdPresenter;
import unnamed.EmptyAdEventListener;
import unnamed.Preferences;
import unnamed.SplashActivity;

public class NewsSplashActivity extends SplashActivity {

    @Override
    protected int getContentLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected long getDelayMillis() {
        return 300L;
    }

    @Override
    protected SplashActivity.TaskCallback getCallback() {
        return new SplashFlow();
    }

    /**
     * Rather than finishing directly, this attaches this activity to the existing flow. The flow
     * finishes it later, after the ad.
     */
    @Override
    public void finishActivity() {
        ((SplashFlow) findTaskFragment().getTask().getCallback()).attachActivity(this);
    }

    /**
     * Holds the current activity, the ad loader and any ad result delayed while the activity was
     * paused.
     */
    static class SplashFlow extends EmptyAdEventListener
            implements SplashActivity.TaskCallback {
        private NewsSplashActivity activity = null;
        private AdEventListener.CallbackHolder pendingAd = null;
        private NewsApplication.AppComponents appComponent = null;
        private AdPresenter adLoader = null;

        public SplashFlow() {
        }

        /**
         * Finishes the splash before starting HomeActivity, so back does not return to it.
         */
        private void finishAndOpenHome() {
            activity.finish();
            HomeActivity.start(activity);
        }

        public void startAd() {
            // On the first open no ad is requested. Passing null to onAdFailed sends the user
            // straight to the home screen.
            if (Preferences.isFirstOpen()) {
                onAdFailed(null);
            } else {
                adLoader = appComponent.getAdManager().createPresenter(activity, null, AdPresenter.AdType.INTERSTITIAL);
                adLoader.addListener(this);
                adLoader.load();
            }
        }

        @Override
        public void onDelayComplete(Context context) {
            appComponent = NewsApplication.getInstance(context);
            appComponent.getBilling().restoreAll();
        }

        public void attachActivity(NewsSplashActivity context) {
            activity = context;

            // If no loader exists yet, the ad is requested now. Otherwise the loader from an
            // earlier activity is reused, and any ad that loaded while paused is fired now.
            if (adLoader == null) {
                startAd();
            } else {
                if (pendingAd != null) {
                    pendingAd.fire();
                }
            }
        }

        @Override
        public void onAdLoaded(AdEventListener.LoadedEvent e) {
            // If the ad loads while the activity is paused, showing is cancelled and the result is
            // parked in pendingAd. A later attachActivity fires it.
            if (activity != null && activity.isPaused()) {
                e.cancel();
                pendingAd = new AdEventListener.CallbackHolder();
                e.setResult(pendingAd);
            }
        }

        @Override
        public void onAdClosed(AdEventListener.VisibilityEvent e) {
            // Finishing happens before hiding the ad, so the home screen opens as the ad closes.
            finishAndOpenHome();
            e.setVisible(false);
        }

        @Override
        public void onAdFailed(AdEventListener.FailedEvent e) {
            finishAndOpenHome();
        }
    }
}
