package unnamed;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of the image loader whose size limit can be changed at run time. A max size of 0
 * means no limit; otherwise the oldest files are removed after a save until the total fits.
 */
public class DiskCache extends BaseDiskCache {

    private long maxSize;

    private DiskCache(File cacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, null, fileNameGenerator);
    }

    public static DiskCache create(File cacheDir, FileNameGenerator fileNameGenerator)
            throws IOException {
        if (cacheDir == null)
            throw new IOException("Cache directory is not available");
        return new DiskCache(cacheDir, fileNameGenerator);
    }

    /**
     * @return the cached file of this url, or null when it is not cached
     */
    @Override
    public File get(String url) {
        File file = super.get(url);
        return file != null && file.exists() ? file : null;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public synchronized void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        trim();
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener)
            throws IOException {
        boolean saved = super.save(imageUri, imageStream, listener);
        trim();
        return saved;
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        boolean saved = super.save(imageUri, bitmap);
        trim();
        return saved;
    }

    private synchronized void trim() {
        if (maxSize <= 0)
            return;
        File[] files = getDirectory().listFiles();
        if (files == null)
            return;
        long total = 0;
        for (File file : files)
            total += file.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            long length = files[i].length();
            if (files[i].delete())
                total -= length;
        }
    }
}
