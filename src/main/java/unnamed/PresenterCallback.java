/*
 * Receives each presenter that AdFactoryRegistry creates, placeholders included.
 */
package unnamed;

public interface PresenterCallback {
    void onPresenterCreated(AdPresenter adPresenter);
}
