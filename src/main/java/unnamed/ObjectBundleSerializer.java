package unnamed;

import com.mirero.news.domain.export.item.DataBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class ObjectBundleSerializer extends AbstractBundleSerializer {
    @Override
    public DataBundle read(InputStream stream) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(stream);
        try {
            return (DataBundle) ois.readObject();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void write(DataBundle bundle, OutputStream stream) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(stream);
        oos.writeObject(bundle);
    }
}
