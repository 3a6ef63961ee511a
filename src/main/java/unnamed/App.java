/*
 * Stores the running Application in a static field in onCreate so getAppContext works without a
 * Context, and enables vector drawables from resources when the class loads.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

public class App extends Application {
    private static App instance;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        instance = this;

        super.onCreate();
    }

}
