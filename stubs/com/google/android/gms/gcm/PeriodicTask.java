// Stand-in for Google Play services' GCM Network Manager PeriodicTask (com.google.android.gms:play-services-gcm),
// which cannot be had here. It only carries the values the app sets; GcmNetworkManager keeps it.
package com.google.android.gms.gcm;

public class PeriodicTask {

    private final Class<? extends GcmTaskService> service;
    private final String tag;
    private final long period;
    private final boolean persisted;
    private final int requiredNetwork;
    private final boolean updateCurrent;

    private PeriodicTask(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.period = builder.period;
        this.persisted = builder.persisted;
        this.requiredNetwork = builder.requiredNetwork;
        this.updateCurrent = builder.updateCurrent;
    }

    public Class<? extends GcmTaskService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long period;
        private boolean persisted;
        private int requiredNetwork;
        private boolean updateCurrent;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Seconds between runs. */
        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        /** Keeps the task across reboots. */
        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        /** 0 = any connected network. */
        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /** Replaces a task with the same tag. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            if (service == null || tag == null || period <= 0) {
                throw new IllegalArgumentException("service, tag and period are required");
            }
            return new PeriodicTask(this);
        }
    }
}
