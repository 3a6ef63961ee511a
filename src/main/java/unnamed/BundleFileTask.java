/*
 * Exports groups, tags and news to a file in a chosen directory and imports such files back, using
 * a serializer picked from the file extension. The constructor fixes the extension and serializer
 * and hands the plan to that serializer, so getPlan and every plan flag checked here come from the
 * serializer. Export gathers data through the inherited load methods into a DataBundle and writes
 * it; import reads a bundle and passes its lists to the inherited save methods. Both report
 * progress through the Outcome.Callback and return a status with a path that is null unless the
 * status is ONE.
 */
package unnamed;

import android.content.Context;

import com.mirero.news.domain.export.item.DataBundle;
import com.mirero.news.domain.export.type.SerializationPlan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleFileTask extends AbstractContentStore<File, String> {
    private String extension;
    private AbstractBundleSerializer serializer;

    public BundleFileTask(Context context, SerializationPlan plan, String ext) {
        super(context);

        // The extension is normalised to lower case with a leading dot, so "JSON" becomes ".json";
        // the suffix checks below and accepts rely on that form.
        this.extension = Preconditions.requireNonEmpty(ext, "Empty extension").toLowerCase();
        if (!extension.startsWith(".")) {
            this.extension = "." + this.extension;
        }
        if (extension.endsWith(".json")) {
            serializer = new JsonBundleSerializer();
        } else if (extension.endsWith(".opml")) {
            serializer = new OpmlCodec();
        } else if (extension.endsWith(".ncs")) {
            serializer = new ObjectBundleSerializer();
        }
        // Any extension other than the three suffixes leaves serializer null, and this check
        // rejects it with "Unknown extension".
        serializer = Preconditions.requireNonNull(serializer, "Unknown extension");

        // A null plan is ignored by setPlan, leaving the serializer's default plan.
        serializer.setPlan(plan);
    }

    private String createFileName() {
        // Names the file with the current time in milliseconds plus the normalised extension.
        return "NewsCracker_" + System.currentTimeMillis() + extension;
    }

    public Pair<Outcome.Status, String> export(File root, Outcome.Callback callback) {
        Outcome.Status status = Outcome.Status.MINUS_ONE;
        String path = null;
        FileOutputStream fos = null;

        try {
            // An unusable target directory gives THREE without loading anything.
            if (!root.exists() || !root.isDirectory() || !root.canWrite()) {
                status = Outcome.Status.THREE;
            } else {
                DataBundle output = new DataBundle();
                // progress runs over four steps: groups, tags, news, file write
                callback.onUpdate(4, 0);
                if (getPlan().isExportNews()) {
                    output.setGroups(loadGroups(callback));
                }
                callback.onUpdate(4, 1);
                if (getPlan().isExportFeeds()) {
                    output.setTags(loadTags(callback));
                }
                callback.onUpdate(4, 2);
                if (getPlan().isExportFilters()) {
                    output.setNews(loadNews(callback));
                }
                callback.onUpdate(4, 3);
                // When the callback reports done after loading, nothing is written and the status
                // is MINUS_TWO.
                if (callback.isDone()) {
                    status = Outcome.Status.MINUS_TWO;
                } else if (output.isEmpty()) {
                    status = Outcome.Status.FOUR;
                } else {
                    File target = new File(root.getAbsolutePath() + "/" + createFileName());
                    fos = new FileOutputStream(target);
                    // The finally block closes fos whether the write succeeds or throws.
                    serializer.write(output, fos);
                    callback.onUpdate(4, 4);
                    status = Outcome.Status.ONE;
                    path = target.getPath();
                }
            }
        } catch (IOException ex) {
            status = Outcome.Status.TWO;
            Logger.debug("Export failed", ex);
        } catch (Exception ex) {
            status = Outcome.Status.MINUS_ONE;
            Logger.debug("Export failed", ex);
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException ex) {
                Logger.debug("Close import file failed", ex);
            }
        }

        return new Pair<>(status, path);
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean accepts(boolean export, File value) {
        // The base check runs first, and the file-specific rules apply only if it passes.
        boolean valid = super.accepts(export, value);

        if (valid) {
            if (export) {
                valid = value.isDirectory() && value.canWrite();
            } else {
                // The name is lower-cased before it is matched against the already lower-case
                // extension, so "FEEDS.JSON" is accepted for ".json".
                valid = value.getName().toLowerCase().endsWith(getExtension()) && value.canRead();
            }
        }

        return valid;
    }

    public SerializationPlan getPlan() {
        return serializer.getPlan();
    }

    public Pair<Outcome.Status, String> importFile(File file, Outcome.Callback callback) {
        Outcome.Status status = Outcome.Status.MINUS_ONE;
        FileInputStream fis = null;
        DataBundle input;

        String path = null;

        try {
            // A null, missing or unreadable file gives THREE without opening a stream.
            if (file == null || !file.exists() || !file.canRead()) {
                status = Outcome.Status.THREE;
            } else {
                fis = new FileInputStream(file);
                callback.onUpdate(1, 0);
                input = serializer.read(fis);
                // one progress step per imported item, plus one for reading the file
                final int total = CollectionUtils.size(input.getGroups()) + CollectionUtils.size(input.getTags()) + CollectionUtils.size(input.getNews()) + 1;
                // For example, 2 groups, 3 tags and no news give a total of 6, and reading the
                // file counts as step 1.
                callback.onUpdate(total, 1);
                if (callback.isDone()) {
                    status = Outcome.Status.MINUS_TWO;
                } else {
                    if (input.isEmpty()) {
                        status = Outcome.Status.FOUR;
                    } else {
                        // Each save step below is skipped when its plan flag is off or its list is
                        // empty, but progress still advances past that step's item count.
                        final int groupCount = CollectionUtils.size(input.getGroups());

                        if (getPlan().isExportNews() && !CollectionUtils.isEmpty(input.getGroups())) {
                            saveGroups(input.getGroups(), new Outcome.Callback() {
                                @Override
                                public void onUpdate(int max, int value) {
                                    // Group progress value v is shifted by the one read step, so v
                                    // = 2 becomes 3.
                                    callback.onUpdate(total, value + 1);
                                }

                                @Override
                                public boolean isDone() {
                                    // Forwarding isDone gives the save method the outer callback's
                                    // state.
                                    return callback.isDone();
                                }
                            });
                        }

                        callback.onUpdate(total, groupCount + 1);
                        final int tagCount = CollectionUtils.size(input.getTags());
                        if (getPlan().isExportFeeds() && !CollectionUtils.isEmpty(input.getTags())) {
                            saveTags(input.getTags(), new Outcome.Callback() {
                                @Override
                                public void onUpdate(int max, int value) {
                                    // Tag progress is offset past the read step and all groups;
                                    // with 2 groups, tag value 1 becomes 4.
                                    callback.onUpdate(total, groupCount + value + 1);
                                }

                                @Override
                                public boolean isDone() {
                                    return callback.isDone();
                                }
                            });
                        }

                        callback.onUpdate(total, groupCount + tagCount + 1);
                        if (getPlan().isExportFilters() && !CollectionUtils.isEmpty(input.getNews())) {
                            saveNews(input.getNews(), new Outcome.Callback() {
                                @Override
                                public void onUpdate(int max, int value) {
                                    // News progress is offset past the read step, the groups and
                                    // the tags.
                                    callback.onUpdate(total, groupCount + tagCount + value + 1);
                                }

                                @Override
                                public boolean isDone() {
                                    return callback.isDone();
                                }
                            });
                        }

                        callback.onUpdate(total, total);
                        // This done check comes after every save has run, so MINUS_TWO here can
                        // follow items that were already saved.
                        if (callback.isDone()) {
                            status = Outcome.Status.MINUS_TWO;
                        } else {
                            status = Outcome.Status.ONE;
                            path = file.getPath();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // The status mapping matches export, and the finally block closes fis on every path.
            status = Outcome.Status.TWO;
            Logger.debug("Import failed", ex);
        } catch (Exception ex) {
            status = Outcome.Status.MINUS_ONE;
            Logger.debug("Import failed", ex);
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (IOException ex) {
                Logger.debug("Close import file failed", ex);
            }
        }

        return new Pair<>(status, path);
    }
}
