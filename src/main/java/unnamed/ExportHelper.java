/*
 * Starts an export to a file chosen in a file-manager screen, and first asks for external-storage
 * write permission when needed. runExport records its arguments in two long fields, then either
 * opens the export screen or requests the permission with request code 1. onPermissionResult
 * reruns runExport from those fields after a grant. saveState and the constructor carry the fields
 * across activity recreation, so the caller must call saveState from the activity's save hook and
 * pass the bundle back on creation.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mirero.news.R;
import com.mirero.news.domain.export.type.SerializationPlan;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

public class ExportHelper {
    /**
     * Bundle keys under which saveState stores the two pending-request fields.
     */
    protected String permissionRequestKey = "com.mirero.news.permission_request";
    protected String backupRequestKey = "com.mirero.news.backup_request";
    /**
     * -1 means unset; otherwise permissionRequest is 0 for a forced root directory and 1 for not,
     * and backupRequest is 1 for a full export and 0 for a partial one.
     */
    protected long permissionRequest = -1;
    protected long backupRequest = -1;

    public ExportHelper(Bundle state) {
        if (state != null) {
            permissionRequest = state.getLong(permissionRequestKey, permissionRequest);
            backupRequest = state.getLong(backupRequestKey, backupRequest);
        }
    }

    /**
     * A full export uses the fixed ".ncs" extension and includes news, filters, feeds and tags. A
     * partial one exports news only, with an extension from the content-type preference,
     * lowercased: a stored "XML" gives ".xml".
     */
    private FileManagerFragment createExportRequest(Activity activity, boolean forceRootDirectory,
                                                    boolean full) {
        String extension = null;
        SerializationPlan plan = null;
        if (full) {
            extension = ".ncs";
            plan = new SerializationPlan().setExportNews(true).setExportFilters(true)
                    .setExportFeeds(true).setExportTags(true);
        } else {
            extension = "." + Preferences.getString("com.mirero.news.content_type",
                    activity.getString(R.string.default_export)).toLowerCase();
            plan = new SerializationPlan().setExportNews(true).setExportFilters(false)
                    .setExportFeeds(false).setExportTags(false);
        }
        return FileManagerFragment.newInstance(forceRootDirectory, extension, plan);
    }

    /**
     * Always a partial, news-only export.
     */
    public void startExport(Activity context, boolean forceRootDirectory) {
        runExport(context, forceRootDirectory, false);
    }

    public void runExport(Activity activity, boolean forceRootDirectory, boolean full) {
        // Stored before the permission check so a later grant can repeat this exact call.
        permissionRequest = forceRootDirectory ? 0 : 1;
        backupRequest = full ? 1 : 0;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            SingleFragmentActivity.startFragment(activity, createExportRequest(activity,
                    forceRootDirectory, full));
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Writes only fields that runExport has set, so a helper never used leaves the bundle
     * untouched.
     */
    public void saveState(Bundle state) {
        if (state != null) {
            if (permissionRequest != -1) {
                state.putLong(permissionRequestKey, permissionRequest);
            }
            if (backupRequest != -1) {
                state.putLong(backupRequestKey, backupRequest);
            }
        }
    }

    /**
     * Returns false for request codes other than 1 so the caller can route them elsewhere. A
     * denial or cancellation still returns true with nothing done. If the fields were never set,
     * both checks read as false, giving a partial export that does not force the root directory.
     */
    public boolean onPermissionResult(Activity activity, int requestCode, String permissions[],
                                      int[] grantResults) {
        boolean handled = true;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    runExport(activity, permissionRequest == 0, backupRequest == 1);
                }

                break;
            }

            default:
                handled = false;
                break;
        }
        return handled;
    }
}
