/*
 * Mutable, chainable description of one image load: a single target (an ImageView or a RemoteViews
 * slot), a source (a uri or a drawable resource), fallback images and loading flags. Resource ids
 * use -1 and drawables or bitmaps use null to mean unset, and the loader tests for exactly those
 * values.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RemoteViews;

public final class ImageRequest {

    private ImageView imageView = null;

    private RemoteViewTarget remoteViewTarget = null;

    private Drawable placeholderDrawable = null;

    private Bitmap bitmap = null;

    /**
     * -1 means no placeholder resource; the loader compares against -1.
     */
    private int resourceId = -1;

    private Drawable errorDrawable = null;

    private int errorResId = -1;

    private String uri = null;

    /**
     * When not -1, the image is read from app resources and the uri is ignored.
     */
    private int drawableResId = -1;

    /**
     * Receives the loaded or failed outcome of asynchronous loads and of loads with no usable uri.
     */
    private ImageLoader.ImageListener callback;

    private boolean loadSync = false;

    /**
     * The network uri is used only when this is true and downloads are allowed, unless retryOnFail
     * is set.
     */
    private boolean cacheOnDisk = true;

    /**
     * When true, the network uri is used regardless of cacheOnDisk or the download preference.
     */
    private boolean retryOnFail = false;

    private boolean storeOnDisk = true;

    private boolean storeInMemory = true;

    private boolean fadeIn = true;


    public ImageRequest setResourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * A non-null view clears any RemoteViews target; passing null leaves the other target
     * untouched.
     */
    public ImageRequest setImageView(ImageView imageView) {
        this.imageView = imageView;
        if (imageView != null)
            this.remoteViewTarget = null;
        return this;
    }

    public ImageRequest setCallback(ImageLoader.ImageListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A non-null target clears any ImageView, keeping the two targets mutually exclusive.
     */
    public ImageRequest setRemoteViewTarget(RemoteViewTarget remoteViewTarget) {
        this.remoteViewTarget = remoteViewTarget;
        if (remoteViewTarget != null)
            this.imageView = null;
        return this;
    }

    public ImageRequest setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public ImageRequest setLoadSync(boolean loadSync) {
        this.loadSync = loadSync;
        return this;
    }

    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    public ImageRequest setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
        return this;
    }

    public ImageRequest setRetryOnFail(boolean retryOnFail) {
        this.retryOnFail = retryOnFail;
        return this;
    }

    public boolean isRetryOnFail() {
        return retryOnFail;
    }

    public boolean isLoadSync() {
        return loadSync;
    }

    public boolean isStoreOnDisk() {
        return storeOnDisk;
    }

    public boolean isStoreInMemory() {
        return storeInMemory;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public RemoteViewTarget getRemoteViewTarget() {
        return remoteViewTarget;
    }

    public Drawable getPlaceholderDrawable() {
        return placeholderDrawable;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public String getUri() {
        return uri;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public ImageLoader.ImageListener getCallback() {
        return callback;
    }

    /**
     * An image target inside remote views: the remote views and the id of the image view in them.
     */
    public static class RemoteViewTarget {

        private RemoteViews remoteViews;

        private int viewId;

        public RemoteViewTarget(RemoteViews remoteViews, int viewId) {
            // RemoteViews are required; the view id is taken as given.
            this.remoteViews = Preconditions.requireNonNull(remoteViews);
            this.viewId = viewId;
        }

        public RemoteViews getRemoteViews() {
            return remoteViews;
        }

        public int getViewId() {
            return viewId;
        }

    }

}
