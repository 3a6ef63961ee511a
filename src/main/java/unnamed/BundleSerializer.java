/*
 * Contract for turning a DataBundle into bytes on an output stream and back again from an input
 * stream.
 */
package unnamed;

import com.mirero.news.domain.export.item.DataBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BundleSerializer {
    public abstract DataBundle read(InputStream inputStream) throws IOException;

    public abstract void write(DataBundle dataBundle, OutputStream outputStream) throws IOException;
}
