/*
 * Shared base for factories: it decrypts configured strings when a cipher is given and asks a
 * notifier whether the factory may be picked.
 */
package unnamed;

import android.content.Context;

public abstract class BaseAdFactory implements AdFactory {
    protected final Notifier prefs;
    protected final StringCipher translator;

    public BaseAdFactory(Notifier prefs, StringCipher translator) {
        this.prefs = prefs;
        this.translator = translator;
    }

    protected String translate(String source) {
        try {
            // Without a cipher, or when decrypting throws, the input is returned as it came.
            if (translator != null) {
                source = translator.decrypt(source);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return source;
    }

    @Override
    public boolean canHandle(Context context, AdPresenter.AdType adType) {
        // A one-element array lets the listener write the result. With no notifier the factory is
        // selectable. Otherwise the answer stays false unless the notifier calls back before
        // subscribe returns; any priority other than LOW then makes it true.
        final Boolean[] selectable = {prefs == null};
        if (!selectable[0]) {
            assert prefs != null;
            prefs.subscribe("selectable", new Notifier.Listener() {
                @Override
                public void onEvent(Notifier.Priority priority) {
                    selectable[0] = !Notifier.Priority.LOW.equals(priority);
                }
            });
        }
        return selectable[0];
    }
}
