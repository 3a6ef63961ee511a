/*
 * Gives every AdEventListener callback an empty body, so a subclass overrides only the events it
 * needs.
 */
package unnamed;

public abstract class EmptyAdEventListener implements AdEventListener {
    @Override
    public void onAdShown(AdEvent event) {

    }

    @Override
    public void onAdLoaded(LoadedEvent event) {

    }

    @Override
    public void onAdClosed(VisibilityEvent event) {

    }

    @Override
    public void onAdFailed(FailedEvent event) {

    }

    @Override
    public void onAdLeftApp(AdEvent event) {

    }
}
