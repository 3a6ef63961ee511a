package unnamed;

import android.widget.ImageView;

import java.io.File;

public interface ImageLoader {
    void trimCache(long bytesToFree);

    void register(ImageRequest request);

    boolean contains2(String url);

    File getFile(String url);

    boolean delete(String name);

    /**
     * Callbacks around loading an image into a view: start, then end.
     */
    interface ImageListener {
        void onLoadStart(ImageView view);
        void onLoadEnd(ImageView view);
    }
}
