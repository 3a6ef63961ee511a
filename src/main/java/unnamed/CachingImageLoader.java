/*
 * Builds one process-wide loader configuration from a size-limited disk cache named by MD5 of each
 * uri and an in-memory LRU cache, then serves requests through displayImage, which turns an
 * ImageRequest into display options plus one source uri and picks a blocking path, an asynchronous
 * ImageView path or a main-thread RemoteViews path. When no uri can be chosen, showPlaceholder
 * fills the target instead. ensureCached downloads a uri into the same disk cache and uses a
 * per-uri counter from requestCounts as a lock, so concurrent callers for one uri wait for a
 * single download. getFile, delete and generate read and name the files the library itself writes,
 * because the same diskCache and name generator are handed to it.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mirero.utils.arhitecture.cache.SoftValueCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sets up the shared Universal Image Loader with this disk cache and a memory cache, then loads
 * ImageRequests into an ImageView or into RemoteViews.
 */
public final class CachingImageLoader extends ThumbnailLoader implements FileNameGenerator {

    // Number of pending loads per uri; entries still in use are not evicted
    private SoftValueCache<String, AtomicInteger> requestCounts
            = new SoftValueCache<String, AtomicInteger>(new SoftValueCache.LRUCache<
                    String, SoftValueCache.SoftEntry<String, AtomicInteger>>(150) {
        // Drops the eldest uri only when the 150-entry limit is passed and its counter is gone or
        // at zero. ensureCached locks on the counter object, so replacing a live counter would let
        // two downloads of one uri run at once.
        @Override
        public boolean removeEldestEntry(Map.Entry<String, SoftValueCache.SoftEntry<String,
                AtomicInteger>> entry) {
            boolean value;
            if (super.removeEldestEntry(entry)) {
                SoftValueCache.SoftEntry<String, AtomicInteger> countEntry = entry.getValue();
                // The soft entry may already have been cleared by the garbage collector, which
                // leaves a null counter; that counts as unused, so the entry may be evicted.
                AtomicInteger requestCount = countEntry == null ? null : countEntry.get();
                value = requestCount == null || requestCount.get() == 0;
            } else
                value = false;
            return value;
        }
    });

    /**
     * Built over the inherited cacheDir with this object as the file name generator, and also
     * given to the library, so library writes and getFile or delete lookups resolve to the same
     * files.
     */
    protected final DiskCache diskCache;

    /**
     * Used only to run RemoteViews loads on the main looper.
     */
    protected Handler mainHandler;

    public CachingImageLoader(Context context, long sdCacheSize) throws IOException {
        super(context);
        // Passing this makes generate() name every cached file by the MD5 of its uri.
        diskCache = DiskCache.create(cacheDir, this);
        // Applies the size limit before the library starts using the cache.
        trimCache(sdCacheSize);

        final ActivityManager activityManager
                = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        DisplayImageOptions.Builder displayOptionsBuilder
                = new DisplayImageOptions.Builder();
        // Default options for loads that pass none; RGB_565 stores 2 bytes per pixel instead of
        // the 4 used by ARGB_8888.
        displayOptionsBuilder
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent);
        // Memory cache budget is one eighth of the app's memory class in bytes, e.g. a 64 MB class
        // gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes; decoded bitmaps kept in memory are capped
        // at 500 x 500, and downloads use a 1000 ms connect and 15000 ms read timeout.
        ImageLoaderConfiguration imageLoaderConfig
                = new ImageLoaderConfiguration.Builder(this.context)
                .memoryCacheExtraOptions(500, 500)
                .memoryCache(
                        new LruMemoryCache(1024 * 1024 * activityManager.getMemoryClass() / 8))
                .diskCache(diskCache).diskCacheFileNameGenerator(this)
                .imageDownloader(new BaseImageDownloader(this.context, 1000, 15000))
                .defaultDisplayImageOptions(displayOptionsBuilder.build()).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(imageLoaderConfig);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Loads the image of this request into its target.
     *
     * @param imageRequest
     *          The image request
     * @param loadSync
     *          Specify whether to load synchronously or not
     */
    private void displayImage(final ImageRequest imageRequest, boolean loadSync) {

        // Either target is enough; ImageRequest's setters clear the other target, so at most one
        // is set.
        if (imageRequest.getImageView() == null &&
                imageRequest.getRemoteViewTarget() == null)
            throw new RuntimeException("Image target is not set");

        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Built per request so the request's own memory and disk flags apply; considerExifParams
        // makes the decoder honour the image's EXIF orientation.
        DisplayImageOptions.Builder displayOptionsBuilder
                = new DisplayImageOptions.Builder();
        displayOptionsBuilder
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(imageRequest.isStoreInMemory())
                .cacheOnDisk(imageRequest.isStoreOnDisk())
                .considerExifParams(true);
        // A placeholder drawable wins over a placeholder resource id for the loading, failed and
        // empty-uri states.
        if (imageRequest.getPlaceholderDrawable() != null) {
            displayOptionsBuilder.showImageOnFail(imageRequest.getPlaceholderDrawable());
            displayOptionsBuilder.showImageOnLoading(imageRequest.getPlaceholderDrawable());
            displayOptionsBuilder.showImageForEmptyUri(imageRequest.getPlaceholderDrawable());
        } else if (imageRequest.getResourceId() != -1) {
            displayOptionsBuilder.showImageOnFail(imageRequest.getResourceId());
            displayOptionsBuilder.showImageOnLoading(imageRequest.getResourceId());
            displayOptionsBuilder.showImageForEmptyUri(imageRequest.getResourceId());
        }
        // Set after the placeholder, so an error image replaces the failure image chosen above; an
        // error resource id wins over an error drawable.
        if (imageRequest.getErrorResId() != -1) {
            displayOptionsBuilder.showImageOnFail(imageRequest.getErrorResId());
        } else if (imageRequest.getErrorDrawable() != null) {
            displayOptionsBuilder.showImageOnFail(imageRequest.getErrorDrawable());
        }
        // 500 ms fade, shown for images coming from the network or disk but not from memory.
        if (imageRequest.isFadeIn()) {
            displayOptionsBuilder.displayer(new FadeInBitmapDisplayer(500, true,
                    true, false));
        }

        String imageUri;
        if (imageRequest.getDrawableResId() != -1) {
            imageUri = "drawable://" + imageRequest.getDrawableResId();
            displayOptionsBuilder.cacheOnDisk(false);
        } else {
            // The network uri is used when retrying, or when disk caching is requested and
            // downloads are allowed; a uri already inside the cache directory (compared
            // case-insensitively) is not written to the disk cache again.
            if (imageRequest.isRetryOnFail() ||
                    (imageRequest.isCacheOnDisk() &&
                            Preferences.isImageDownloadAllowed(context))) {
                imageUri = imageRequest.getUri();
                if (!StringUtils.isBlank(imageUri) &&
                        imageUri.toLowerCase().contains(cacheDir.getAbsolutePath().toLowerCase()))
                    displayOptionsBuilder.cacheOnDisk(false);
            } else {
                File imageFile = getFile(imageRequest.getUri());
                if (imageFile != null) {
                    imageUri = "file://" + imageFile.getAbsolutePath();
                    displayOptionsBuilder.cacheOnDisk(false);
                } else {
                    imageUri = null;
                }
            }
        }

        DisplayImageOptions displayOptions = displayOptionsBuilder.build();
        if (!StringUtils.isBlank(imageUri)) {
            // Blocks the calling thread until the bitmap is decoded and sets it directly; this
            // path never calls the request's callback.
            if (loadSync) {
                Bitmap bitmap = imageLoader.loadImageSync(imageUri, displayOptions);
                if (bitmap != null) {
                    if (imageRequest.getImageView() != null) {
                        imageRequest.getImageView().setImageBitmap(bitmap);
                    } else {
                        imageRequest.getRemoteViewTarget()
                                .getRemoteViews().setImageViewBitmap(
                                        imageRequest.getRemoteViewTarget().getViewId(), bitmap);
                    }
                } else {
                    showPlaceholder(imageRequest);
                }
            } else if (imageRequest.getImageView() != null) {
                // The library applies the loading and failure images itself; the callback only
                // reports the outcome.
                imageLoader.displayImage(imageUri, imageRequest.getImageView(), displayOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                if (imageRequest.getCallback() != null)
                                    imageRequest.getCallback().onImageLoaded(
                                            imageRequest.getImageView());
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason reason) {
                                if (imageRequest.getCallback() != null)
                                    imageRequest.getCallback().onImageFailed(
                                            imageRequest.getImageView());
                            }
                        });
            } else {
                // imageUri is assigned in several branches, so it is copied to a final local that
                // the anonymous Runnable can capture.
                final String finalUri = imageUri;
                // Starts the RemoteViews load from the main thread; RemoteViews get no
                // library-managed placeholder, so one is set on start and again on failure.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageLoader.loadImage(finalUri,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                        showPlaceholder(imageRequest);
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view,
                                                                  Bitmap bitmap) {
                                        imageRequest.getRemoteViewTarget()
                                                .getRemoteViews().setImageViewBitmap(
                                                        imageRequest.getRemoteViewTarget()
                                                                .getViewId(), bitmap);
                                        if (imageRequest.getCallback() != null)
                                            imageRequest.getCallback().onImageLoaded(
                                                    imageRequest.getImageView());
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view,
                                                                FailReason reason) {
                                        showPlaceholder(imageRequest);
                                        if (imageRequest.getCallback() != null)
                                            imageRequest.getCallback().onImageFailed(
                                                    imageRequest.getImageView());
                                    }
                                });
                    }
                });
            }
        } else {
            // Reached for a blank uri or an uncached file when downloading is not allowed; the
            // callback hears of it as a failure.
            showPlaceholder(imageRequest);
            if (imageRequest.getCallback() != null)
                imageRequest.getCallback().onImageFailed(imageRequest.getImageView());
        }

    }

    /**
     * Shows a placeholder for this image request according to the priority list
     *
     * @param imageRequest
     *          The image request
     */
    private void showPlaceholder(final ImageRequest imageRequest) {
        // Tries in order the placeholder drawable (ImageView targets only), then the request's
        // bitmap, then the resource id; if none is set, the target is left unchanged. A
        // RemoteViews target with only a drawable falls through to the bitmap check.
        Drawable drawable = imageRequest.getPlaceholderDrawable();
        if (drawable != null && imageRequest.getImageView() != null) {
            imageRequest.getImageView().setImageDrawable(drawable);
        } else {
            Bitmap bitmap = imageRequest.getBitmap();
            if (bitmap != null) {
                if (imageRequest.getImageView() != null) {
                    imageRequest.getImageView().setImageBitmap(bitmap);
                } else {
                    imageRequest.getRemoteViewTarget()
                            .getRemoteViews().setImageViewBitmap(
                                    imageRequest.getRemoteViewTarget().getViewId(), bitmap);
                }
            } else {
                int resId = imageRequest.getResourceId();
                if (resId != -1) {
                    if (imageRequest.getImageView() != null) {
                        imageRequest.getImageView().setImageResource(resId);
                    } else {
                        imageRequest.getRemoteViewTarget()
                                .getRemoteViews().setImageViewResource(
                                        imageRequest.getRemoteViewTarget().getViewId(), resId);
                    }
                }
            }
        }
    }

    @Override
    public void trimCache(long sizeMb) {
        // Zero stays zero; any other value is converted from megabytes to bytes.
        long size = sizeMb == 0 ? 0 : SizeUtils.megabytesToBytes(sizeMb);
        // The limit is written only when it changes.
        if (diskCache.getMaxSize() != size)
            diskCache.setMaxSize(size);
    }

    @Override
    public void register(ImageRequest imageRequest) {
        // The null check runs first because arguments are evaluated left to right. The loadSync
        // flag decides whether the load is synchronous.
        displayImage(Preconditions.requireNonNull(imageRequest),
                imageRequest.isLoadSync());
    }

    /**
     * Returns false for a blank uri, true when the uri already lies in the cache directory or has
     * a cached file, and otherwise whether the download produced a bitmap.
     */
    @Override
    public boolean ensureCached(String uri) {
        boolean res = true;
        if (StringUtils.isBlank(uri)) {
            res = false;
        } else if (!uri.toLowerCase().contains(cacheDir.getAbsolutePath().toLowerCase()) &&
                getFile(uri) == null) {
            boolean firstTime = false;
            // The counter is created under a class-wide lock with a second lookup, so two first
            // callers cannot install separate counters. Example: thread A creates it and raises it
            // to 1, thread B then finds it and raises it to 2 at the next step.
            AtomicInteger count = requestCounts.get(uri);
            if (count == null) {
                synchronized (CachingImageLoader.class) {
                    count = requestCounts.get(uri);
                    if (count == null) {
                        count = new AtomicInteger(0);
                        requestCounts.put(uri, count);
                    }
                    count.incrementAndGet();
                    // Marks that this caller has already incremented inside the lock, so the step
                    // below does not count it twice.
                    firstTime = true;
                }
            }
            if (!firstTime)
                count.incrementAndGet();
            // Callers for one uri queue on the shared counter; the second caller re-checks
            // getFile, finds the file written by the first and skips the download, leaving res
            // true.
            synchronized (count) {
                try {
                    if (getFile(uri) == null) {
                        Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(
                                uri,
                                new DisplayImageOptions.Builder()
                                        .bitmapConfig(Bitmap.Config.RGB_565).
                                                imageScaleType(ImageScaleType.IN_SAMPLE_INT).
                                                cacheInMemory(true).
                                                cacheOnDisk(true).build());
                        res = bitmap != null;
                    }
                } finally {
                    // Decremented even when the download throws, so the count returns to zero and
                    // the LRU may evict the entry.
                    count.decrementAndGet();
                }
            }
        }
        return res;
    }

    @Override
    public File getFile(String imageUrl) {
        // Blank uris map to no file instead of being looked up.
        return StringUtils.isBlank(imageUrl) ? null : diskCache.get(imageUrl);
    }

    @Override
    public boolean delete(String imageUrl) {
        // Blank uris report false without touching the cache.
        return !StringUtils.isBlank(imageUrl) &&
                diskCache.remove(imageUrl);
    }

    @Override
    public String generate(String uri) {
        // Same uri always yields the same name, so a repeat download lands on the file a lookup
        // will find.
        return StringUtils.md5(uri);
    }

}
