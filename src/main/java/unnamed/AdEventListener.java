/*
 * Defines the callbacks an ad presenter sends to its subscribers, and the event objects passed
 * with them. Every event carries the presenter that raised it. Two events let a listener shape
 * what happens next: a LoadedEvent can hold a CallbackHolder that delays showing until the holder
 * is fired, and a VisibilityEvent's visible flag decides whether the ad reloads after it closes.
 */
package unnamed;

public interface AdEventListener {
    class AdEvent extends BaseCancelable {
        private final AdPresenter presenter;

        public AdEvent(AdPresenter presenter) {
            // A null presenter is rejected here, so every event has a source.
            this.presenter = Preconditions.requireNonNull(presenter);
        }
    }

    /**
     * Signals that the operation, requested by the ad, is finished
     */
    interface Callback {
        /**
         * Called to notify that the corresponding awaited operation has finished
         */
        void onDone();
    }

    class CallbackHolder {
        protected Callback callback;

        /**
         * Does nothing while no callback is set; firing again calls the same callback again.
         */
        public void fire() {
            if (callback != null) {
                callback.onDone();
            }
        }

        /**
         * Sets the <code>callback</code>, replacing the previous one
         */
        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    class LoadedEvent extends AdEvent {
        /**
         * Stays null unless a listener sets it during onAdLoaded; AdMobPresenter then waits for
         * the holder to fire before showing the ad.
         */
        private CallbackHolder result;

        public LoadedEvent(AdPresenter presenter) {
            super(presenter);
        }

        public CallbackHolder getResult() {
            return result;
        }

        public void setResult(CallbackHolder result) {
            this.result = result;
        }
    }

    class FailedEvent extends AdEvent {
        private Object payload;

        public FailedEvent(AdPresenter presenter, Object payload) {
            super(presenter);
            this.payload = payload;
        }
    }

    class VisibilityEvent extends AdEvent {
        /**
         * Starts true; a listener handling onAdClosed can set it to false so the banner or
         * interstitial is not reloaded.
         */
        private boolean visible = true;

        public VisibilityEvent(AdPresenter presenter) {
            super(presenter);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    void onAdShown(AdEvent event);

    void onAdLoaded(LoadedEvent event);

    void onAdClosed(VisibilityEvent event);

    void onAdFailed(FailedEvent event);

    void onAdLeftApp(AdEvent event);
}
