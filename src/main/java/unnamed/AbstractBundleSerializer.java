/*
 * Base for the bundle serializers: it holds the SerializationPlan that subclasses consult while
 * reading and writing, and supplies UTF-8 helpers for streams.
 */
package unnamed;

import com.mirero.news.domain.export.type.SerializationPlan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractBundleSerializer implements BundleSerializer {
    protected SerializationPlan plan;

    public AbstractBundleSerializer() {
        this(new SerializationPlan());
    }

    public AbstractBundleSerializer(SerializationPlan plan) {
        this.plan = plan;
    }

    public SerializationPlan getPlan() {
        return plan;
    }

    public void setPlan(SerializationPlan plan) {
        // A null argument is ignored and the current plan is kept.
        if (plan != null) {
            this.plan = plan;
        }
    }

    protected void writeString(String str, OutputStream stream) throws IOException {
        stream.write(str.getBytes("UTF-8"));
    }

    protected boolean isPresent(Object obj) {
        // True when the plan's isExportGroups flag is off, whatever obj is; with the flag on, only
        // non-null values count.
        return !plan.isExportGroups() || obj != null;
    }

    protected String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len;
        while ((len = stream.read(buf)) != -1) {
            bout.write(buf, 0, len);
        }

        // Decoding only after every chunk is collected keeps multi-byte UTF-8 characters that are
        // split across 1024-byte reads intact.
        return bout.toString("UTF-8");
    }
}
