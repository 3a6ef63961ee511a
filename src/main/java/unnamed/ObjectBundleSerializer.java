/*
 * Reads and writes a DataBundle with Java object serialization, limiting which classes may be
 * resolved while reading.
 */
package unnamed;

import com.mirero.news.domain.export.item.DataBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ObjectBundleSerializer extends AbstractBundleSerializer {
    /**
     * The classes a bundle is written with, besides those of its own package.
     */
    private static final Set<String> BUNDLE_CLASSES = new HashSet<>(Arrays.asList("java.util.ArrayList", "java.util.LinkedList",
            "java.util.Arrays$ArrayList", "java.util.Collections$EmptyList", "java.util.Date", "java.lang.String", "[Ljava.lang.String;",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean"));

    @Override
    public DataBundle read(InputStream stream) throws IOException {
        // resolveClass runs for each class descriptor in the stream; a name outside the
        // com.mirero.news.domain.export.item package prefix and the listed set throws
        // InvalidClassException before the class is loaded.
        ObjectInputStream ois = new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().startsWith("com.mirero.news.domain.export.item.") && !BUNDLE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not a bundle class");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (DataBundle) ois.readObject();
        } catch (Exception ex) {
            // Rejected classes, missing classes and cast failures all surface as IOException; the
            // ObjectInputStream constructor reads the stream header outside this try, so a bad
            // header throws its own IOException.
            throw new IOException(ex);
        }
    }

    @Override
    public void write(DataBundle bundle, OutputStream stream) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        oos.writeObject(bundle);
        // Flush pushes the buffered object data to the stream, and closing the stream is left to
        // the caller.
        oos.flush();
    }
}
