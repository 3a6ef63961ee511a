/*
 * Base IntentService that fetches the application component in onCreate and hands it to
 * subclasses, plus a check for Android 8.0 (API 26) or later.
 */
package unnamed;

import android.app.IntentService;
import android.os.Build;

import com.mirero.news.NewsApplication;

public abstract class NewsIntentService extends IntentService {

    private NewsApplication.AppComponents component;

    public NewsIntentService(final String name) {
        super(name);
    }

    /**
     * Returns null until onCreate has run, so subclasses should use it only from onHandleIntent or
     * later.
     */
    protected NewsApplication.AppComponents getComponent() {
        return component;
    }

    protected boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.component = NewsApplication.getInstance(this);
    }

}
