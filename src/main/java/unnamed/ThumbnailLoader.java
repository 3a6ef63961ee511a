/*
 * Base for image loaders that keep thumbnails in a thumb folder under the app cache directory and
 * relax the main thread's network checks.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.File;

public abstract class ThumbnailLoader implements ImageLoader {
    protected final Context context;
    protected final File cacheDir;

    public ThumbnailLoader(Context context) {
        super();
        this.context = Preconditions.requireNonNull(context);
        cacheDir = FileUtils.mkdirs(this.context.getCacheDir().getAbsolutePath() + "/thumb");
        allowNetworkOnMain();
    }

    protected void allowNetworkOnMain() {
        // Posted to the main looper, so the policy applies to the main thread whichever thread
        // builds the loader, but only after the constructor has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Replaces the main thread's whole policy; the builder enables no detections, so
                // the new policy flags nothing.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                StrictMode.setThreadPolicy(policy);
            }
        });
    }
}
