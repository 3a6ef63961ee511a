package unnamed;

import android.widget.ImageView;

import java.io.File;

public interface ImageLoader {
    void trimCache(long sizeMb);

    void register(ImageRequest request);

    boolean ensureCached(String url);

    File getFile(String url);

    boolean delete(String url);

    /**
     * Callbacks after loading an image into a view: loaded, or failed.
     */
    interface ImageListener {
        void onImageLoaded(ImageView view);
        void onImageFailed(ImageView view);
    }
}
