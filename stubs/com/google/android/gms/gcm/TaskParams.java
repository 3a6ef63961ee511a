// Stand-in for GCM Network Manager's TaskParams (com.google.android.gms:play-services-gcm): the tag of the task being run.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }
}
