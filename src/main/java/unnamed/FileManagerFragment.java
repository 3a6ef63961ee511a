/*
 * Lets the user browse external storage and pick a directory (export) or a file (import), then
 * runs the transfer on a background task and reports the outcome. The factory packs the start
 * path, the export flag, the extension and the plan into arguments. onCreate builds the
 * BundleFileTask and the ToggleController from them. onCreateView wires the clicks and calls
 * openPath, which lists directories through listDirectory and shows the action button when
 * serializer.accepts the path. The button starts an ExportTask. The task sends progress and its
 * result back to whichever fragment is attached; it is detached in onPause and reattached in
 * onResume, and the retained instance keeps the task and state across recreation.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.news.R;
import com.mirero.news.domain.export.type.SerializationPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerFragment extends BaseFragment {
    /**
     * Rebuilt on every onCreateView. The other fields survive recreation because onCreate retains
     * the instance.
     */
    private FileManagerViews views;

    private ToggleController controller;
    private BundleFileTask serializer;
    private String currentPath;
    private String selectedName;
    /**
     * Holds the full paths in the same order as the visible rows, so a row position indexes
     * straight into this list.
     */
    private List<String> entryPaths;
    /**
     * True while a file, not a directory, is highlighted. A path click then re-lists the directory
     * instead of going up a level.
     */
    private boolean fileSelected = false;
    /**
     * Non-null from startExport until cancelTask clears it, which showResult also calls.
     */
    private ExportTask exportTask;

    /**
     * With no file given, browsing starts at the external storage root.
     */
    public static FileManagerFragment newInstance(boolean exportBundle, String imitatedExtension, SerializationPlan plan) {
        return newInstance(exportBundle, imitatedExtension, plan, null);
    }

    public static FileManagerFragment newInstance(boolean exportBundle, String imitatedExtension, SerializationPlan plan, File file) {
        FileManagerFragment result = new FileManagerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("export_flag", exportBundle);
        arguments.putString("extension_flag", imitatedExtension);
        arguments.putSerializable("splan_flag", plan);
        // A missing or null file falls back to the storage root, and a regular file starts in its
        // directory. onUpPressed also uses this value as the top level that back navigation
        // stops at.
        arguments.putString("current_file_path", file != null && file.exists() ? (file.isDirectory() ? file : file.getParentFile()).toString() : Environment.getExternalStorageDirectory().toString());

        result.setArguments(arguments);
        return result;
    }

    private void updateProgress(int max, int progress) {
        views.setProgress(max, progress);
    }

    /**
     * cancelTask runs first, so exportTask is cleared and the controls are re-enabled before the
     * toast appears. Only a result flagged shouldFinish closes the activity.
     */
    private void showResult(ExportResult message) {
        cancelTask();
        DialogUtils.showLongToast(getContext(), message.message);
        if (message.shouldFinish) {
            getActivity().finish();
        }
    }

    /**
     * Rebuilds the display names and entryPaths together, skipping hidden and unreadable entries
     * so both lists keep the same indexes. Directories get a trailing slash: a folder "Music"
     * shows as "Music/" and a file "a.txt" as "a.txt".
     */
    private void listDirectory(File directory) {
        currentPath = directory.getAbsolutePath();
        views.pathView.setText(currentPath);

        List<String> directoryFiles = new ArrayList<>();
        entryPaths = new ArrayList<>();

        for (File file : directory.listFiles()) {
            if (!file.isHidden() && file.canRead()) {
                entryPaths.add(file.getPath());
                if (file.isDirectory()) {
                    directoryFiles.add(file.getName() + "/");
                } else {
                    directoryFiles.add(file.getName());
                }
            }
        }

        // The row whose name equals selectedName is highlighted. Directory rows carry a trailing
        // slash, so they never match a selected file name.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_file_list, R.id.row, directoryFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String fileName = directoryFiles.get(position);
                TextView tv = (TextView) super.getView(position, convertView, parent);
                if (!StringUtils.isBlank(fileName) && fileName.equals(selectedName)) {
                    tv.setBackgroundColor(views.selectedBackgroundColor);
                    tv.setTextColor(views.selectedTextColor);
                } else {
                    tv.setBackgroundColor(views.backgroundColor);
                    tv.setTextColor(views.textColor);
                }
                return tv;
            }
        };
        views.fileList.setAdapter(adapter);
    }

    /**
     * Only one task runs at a time, because any earlier one is cancelled first. attach(this) comes
     * before execute, so the first progress update already has a fragment to reach.
     */
    private void startExport(File file, boolean exportBundle) {
        cancelTask();
        controller.enable();
        exportTask = new ExportTask(getContext(), serializer, exportBundle);
        exportTask.attach(this).execute(file);
    }

    /**
     * A directory is listed, offered as a target if acceptable, and clears the selection. A file
     * keeps the current listing and only becomes the selection. The export flag is passed to
     * accepts as directoriesOnly.
     */
    private void openPath(String path) {
        File file = new File(path);
        boolean directoriesOnly = getArguments().getBoolean("export_flag");

        if (file.isDirectory()) {
            boolean canRead = file.canRead();
            if (canRead) {
                listDirectory(file);
                if (serializer.accepts(directoriesOnly, file)) {
                    views.fab.setTag(file);
                    views.fab.show();
                } else {
                    views.fab.hide();
                }
            } else {
                DialogUtils.showShortToast(getContext(), R.string.directory_cannot_be_read);
                // Called for its side effect of stepping up a level from this directory, or of
                // cancelling a running task.
                currentPath = file.getAbsolutePath();
                onUpPressed();
            }
            this.fileSelected = false;
            selectedName = null;
        } else {
            if (serializer.accepts(directoriesOnly, file)) {
                views.fab.setTag(file);
                views.fab.show();
            } else {
                views.fab.hide();
            }
            this.fileSelected = true;
            selectedName = file.getName();
            ((ArrayAdapter) views.fileList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns whether a task was running. The task is detached before cancel(false), so nothing
     * reaches the fragment afterwards. isDone then reports cancelled, so deliverUpdate stays
     * silent. cancel(false) does not interrupt the background thread.
     */
    private boolean cancelTask() {
        boolean result = exportTask != null;
        if (result) {
            controller.disable();
            exportTask.attach(null).cancel(false);
            exportTask = null;
        }
        return result;
    }

    /**
     * Returns true when the press was consumed and false when there is nothing left to undo. A
     * running task is cancelled and nothing else happens. Otherwise the parent is opened unless
     * the current path equals the start path, compared ignoring case. Example: start
     * /storage/emulated/0, current /storage/emulated/0/Download opens /storage/emulated/0 and
     * returns true; a second press returns false.
     */
    @Override
    public boolean onUpPressed() {
        boolean result = true;
        if (!cancelTask()) {
            if (!currentPath.equalsIgnoreCase(getArguments().getString("current_file_path"))) {
                File currentDirectory = new File(currentPath);
                openPath(currentDirectory.getParent());
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        // Shares the navigation side effects of onUpPressed.
        return onUpPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the serializer, the controller and a running task across configuration changes
        // while the views are recreated.
        setRetainInstance(true);
        // Missing arguments give a null plan and a null extension.
        SerializationPlan plan = getArguments() != null ? (SerializationPlan) getArguments().getSerializable("splan_flag") : null;
        String imitatedExtension = getArguments() != null ? getArguments().getString("extension_flag") : null;
        serializer = new BundleFileTask(getContext(), plan, imitatedExtension);
        controller = new ToggleController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_manager, container, false);
        views = new FileManagerViews(root);

        views.pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a file selected, re-listing the current directory clears the highlight and
                // stays in place. Otherwise the click acts like going up.
                if (fileSelected) {
                    openPath(currentPath);
                    fileSelected = false;
                } else {
                    onUpPressed();
                }
            }
        });

        views.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPath(entryPaths.get(position));
            }
        });

        views.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the File that openPath last found acceptable.
                startExport((File) views.fab.getTag(), getArguments().getBoolean("export_flag"));
            }
        });

        // A saved path takes priority, then a path kept by the retained instance, and finally the
        // start path from the arguments.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("current_file_path");
        }

        if (StringUtils.isBlank(currentPath)) {
            currentPath = getArguments().getString("current_file_path");
        }

        String caption = getArguments().getBoolean("export_flag", false) ?
                getResources().getString(R.string.choice_directory) :
                getResources().getString(R.string.choice_file) + " '" + serializer.getExtension() + "'";

        getActivity().setTitle(caption);

        // Opening the directory clears selectedName, so the saved selection is read only
        // afterwards. Reopening the file path then re-highlights it.
        openPath(currentPath);

        if (savedInstanceState != null) {
            selectedName = savedInstanceState.getString("selected_file");
        }

        if (!StringUtils.isBlank(selectedName)) {
            openPath(currentPath + "/" + selectedName);
        }
        return root;
    }

    /**
     * Between pause and resume the UI gets no controller events or task updates.
     */
    @Override
    public void onPause() {
        super.onPause();
        controller.setListener(null);
        if (exportTask != null) {
            exportTask.attach(null);
        }
    }

    /**
     * Reattaching calls deliverUpdate, which replays the latest progress or a result that arrived
     * while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        controller.setListener(views);
        if (exportTask != null) {
            exportTask.attach(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_file_path", currentPath);
        outState.putString("selected_file", selectedName);
    }

    /**
     * Holds the view references and the four colours, resolved once from the theme, that the list
     * adapter uses for normal and selected rows.
     */
    final static class FileManagerViews implements ToggleListener {
        public TextView pathView;
        public ListView fileList;
        public FloatingActionButton fab;
        public TextView progressText;
        public View progressPanel;
        public final int selectedTextColor;
        public final int textColor;
        public final int selectedBackgroundColor;
        public final int backgroundColor;

        private FileManagerViews(View root) {
            pathView = root.findViewById(R.id.path);
            fileList = root.findViewById(R.id.files_list);
            fileList.setEmptyView(root.findViewById(android.R.id.empty));
            fab = root.findViewById(R.id.files_fab);
            progressText = root.findViewById(R.id.progress_text);
            progressPanel = root.findViewById(R.id.progress_panel);
            // Both start hidden. onEnabled shows the progress panel and openPath shows the button.
            progressPanel.setVisibility(View.GONE);
            fab.hide();

            selectedTextColor = ThemeUtils.getColor(root.getContext(), R.color.text_color_dark);
            textColor = ThemeUtils.getColor(root.getContext(), ThemeUtils.resolveResourceId(root.getContext(), android.R.attr.textColorPrimary));
            selectedBackgroundColor =  ThemeUtils.resolveAttributeData(root.getContext(), R.attr.colorAccent);
            backgroundColor = ThemeUtils.resolveAttributeData(root.getContext(), R.attr.drawer_background);
        }

        /**
         * Disabling also hides the button, but enabling does not show it again; its visibility is
         * left to openPath.
         */
        private void setControlsEnabled(boolean enabled) {
            pathView.setEnabled(enabled);
            fileList.setEnabled(enabled);
            fileList.setAlpha(enabled ? 1.00f : 0.5f);
            fab.setEnabled(enabled);
            if (!enabled) {
                fab.hide();
            }
        }

        /**
         * Shows a percentage with two decimals: max 8 and value 3 give "37.50%". The division is
         * in float, so a max of 0 does not throw.
         */
        public void setProgress(int max, int value) {
            progressText.setText(String.format("%.2f%%", (float) value / max * 100.0F));
        }

        /**
         * Blanks the old percentage and locks navigation while a task runs.
         */
        @Override
        public void onEnabled() {
            progressPanel.setVisibility(View.VISIBLE);
            progressText.setText("");
            setControlsEnabled(false);
        }

        @Override
        public void onDisabled() {
            progressPanel.setVisibility(View.GONE);
            setControlsEnabled(true);
        }
    }

    static class ExportResult {
        private String message;
        private boolean shouldFinish;

        private ExportResult() {
        }
    }

    /**
     * Outlives fragment instances. The fragment is swapped through attach, and every callback to
     * it goes through deliverUpdate.
     */
    final static class ExportTask extends AsyncTask<File, Integer, ExportResult> implements Outcome.Callback {
        /**
         * total and current are written by onUpdate on the worker thread and read on the main
         * thread, hence volatile. total starts at 1, so a delivery before any update shows 0.00%.
         */
        private volatile int total = 1;
        private volatile int current = 0;

        private BundleFileTask serializer;
        private Context context;
        private boolean exporting;
        private ExportResult result;
        private FileManagerFragment fragment;

        public ExportTask(Context context, BundleFileTask serializer, boolean exporting) {
            // The application context keeps the task from holding on to an activity.
            this.context = context.getApplicationContext();
            this.serializer = serializer;
            this.exporting = exporting;
            this.result = null;
        }

        /**
         * Called from attach, onProgressUpdate and onPostExecute, all on the main thread. A stored
         * result takes precedence over progress. Nothing is delivered while detached or cancelled,
         * and the kept result lets a later attach still deliver it.
         */
        private void deliverUpdate() {
            if (fragment != null && !isDone()) {
                if (result != null) {
                    fragment.showResult(result);
                } else {
                    fragment.updateProgress(total, current);
                }
            }
        }

        /**
         * Only the first file is used. Status ONE is the only case that finishes the activity;
         * when exporting, its message gets the pair's second element appended. TWO and FOUR get
         * their own messages, and every other status falls back to the generic error.
         */
        protected ExportResult exportOrImport(File... fileOrDirectory) {
            File target = fileOrDirectory[0];
            ExportResult result = new ExportResult();
            Pair<Outcome.Status, String> message;
            if (exporting) {
                message = serializer.export(target, this);
            } else {
                message = serializer.importFile(target, this);
            }

            if (Outcome.Status.ONE.equals(message.getFirst())) {
                result.message = exporting ? context.getString(R.string.content_exported_into) + " " + message.getSecond() : context.getString(R.string.content_imported_into);
                result.shouldFinish = true;
            } else if (Outcome.Status.TWO.equals(message.getFirst())) {
                result.message = context.getString(R.string.data_format_invalid);
                result.shouldFinish = false;
            } else if (Outcome.Status.FOUR.equals(message.getFirst())) {
                result.message = context.getString(R.string.empty_data);
                result.shouldFinish = false;
            } else {
                result.message = context.getString(R.string.error);
                result.shouldFinish = false;
            }
            return result;
        }

        /**
         * Returns this so calls can chain, as in attach(this).execute(file). It delivers at once,
         * so a newly attached fragment catches up immediately.
         */
        public ExportTask attach(FileManagerFragment fragment) {
            this.fragment = fragment;
            deliverUpdate();
            return this;
        }

        /**
         * Receives progress through the callback that export and importFile are given.
         * publishProgress carries no values, because the numbers are read back from the fields.
         */
        @Override
        public void onUpdate(int total, int current) {
            this.total = total;
            this.current = current;
            publishProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            deliverProgress(values);
        }

        /**
         * The values are ignored; deliverUpdate reads total and current.
         */
        protected void deliverProgress(Integer... values) {
            deliverUpdate();
        }

        /**
         * The result is stored before delivery so it is not lost while no fragment is attached.
         */
        protected void deliverResult(ExportResult aResult) {
            result = aResult;
            deliverUpdate();
        }

        @Override
        protected void onPostExecute(ExportResult aResult) {
            deliverResult(aResult);
        }

        @Override
        protected ExportResult doInBackground(File... params) {
            return exportOrImport(params);
        }

        /**
         * Only cancellation counts as done, so a finished but uncancelled task can still deliver
         * its result on reattach.
         */
        @Override
        public boolean isDone() {
            return isCancelled();
        }
    }
}
