// Stand-in for GCM Network Manager's TaskParams (com.google.android.gms.gcm.TaskParams): the tag of the task being run.
package unnamed;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }
}
