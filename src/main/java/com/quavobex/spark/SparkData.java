/*
 * Holds one profiler result and renders it as a plain-text report. Callers fill a Builder field by
 * field, or item by item through the add methods, and build() passes the builder to the private
 * constructor. The constructor copies the three collections into unmodifiable copies, so changes
 * made to the builder after build() do not reach the built object. The copies are shallow: the
 * contained ThreadNode, TickInfo and string objects are shared, not cloned. toFormattedString()
 * writes a section for each part that is non-null or non-empty and skips the rest.
 */
package com.quavobex.spark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the complete Spark profiler data structure.
 * This is an immutable data class following the builder pattern.
 */
public final class SparkData {

    private final String profileId;
    private final long startTime;
    private final long endTime;
    private final PlatformInfo platform;
    private final SystemInfo system;
    private final List<ThreadNode> threads;
    private final Map<String, TickInfo> tickData;
    private final List<String> unavailableMetrics;
    private final String rawJson;

    private SparkData(Builder builder) {
        this.profileId = builder.profileId;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.platform = builder.platform;
        this.system = builder.system;
        // The builder may hold a list handed in by the caller, so the list is copied before
        // wrapping. Otherwise, later edits to that list would show through the read-only view.
        this.threads = Collections.unmodifiableList(new ArrayList<>(builder.threads));
        // The HashMap copy keeps no insertion order, so tick entries come out of getTickData() and
        // the report in hash order.
        this.tickData = Collections.unmodifiableMap(new HashMap<>(builder.tickData));
        this.unavailableMetrics = Collections.unmodifiableList(new ArrayList<>(builder.unavailableMetrics));
        this.rawJson = builder.rawJson;
    }

    public String getProfileId() {
        return profileId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Unset times default to 0 in the builder. For example, start 1000 and end 4500 give 3500, and
     * neither set gives 0.
     */
    public long getDurationMs() {
        return endTime - startTime;
    }

    public PlatformInfo getPlatform() {
        return platform;
    }

    public SystemInfo getSystem() {
        return system;
    }

    /**
     * The list is an unmodifiable view, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<ThreadNode> getThreads() {
        return threads;
    }

    public Map<String, TickInfo> getTickData() {
        return tickData;
    }

    public List<String> getUnavailableMetrics() {
        return unavailableMetrics;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * Checks if any metrics were marked as unavailable.
     *
     * @return true if some metrics are unavailable
     */
    public boolean hasUnavailableMetrics() {
        return !unavailableMetrics.isEmpty();
    }

    /**
     * Gets a formatted string representation of the profiler data.
     *
     * @return The formatted profiler data
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();

        sb.append("=== SPARK PROFILER DATA ===\n\n");

        if (profileId != null) {
            sb.append("Profile ID: ").append(profileId).append("\n");
        }
        // Duration is printed unconditionally, unlike the other header fields, even when neither
        // time was set.
        sb.append("Duration: ").append(getDurationMs()).append("ms\n\n");

        if (platform != null) {
            sb.append("--- Platform Information ---\n");
            sb.append(platform.toFormattedString()).append("\n");
        }

        if (system != null) {
            sb.append("--- System Information ---\n");
            sb.append(system.toFormattedString()).append("\n");
        }

        if (!tickData.isEmpty()) {
            sb.append("--- Tick Data ---\n");
            for (Map.Entry<String, TickInfo> entry : tickData.entrySet()) {
                sb.append(entry.getKey()).append(":\n");
                sb.append(entry.getValue().toFormattedString()).append("\n");
            }
        }

        if (!threads.isEmpty()) {
            sb.append("--- Thread Profiling Data ---\n");
            for (ThreadNode thread : threads) {
                sb.append(thread.toFormattedString()).append("\n");
            }
        }

        // Entries reach this list only through the builder's own filtering in addUnavailableMetric
        // or through unavailableMetrics(), which keeps whatever the caller supplied.
        if (!unavailableMetrics.isEmpty()) {
            sb.append("--- UNAVAILABLE METRICS ---\n");
            sb.append("The following metrics were not available in this profile:\n");
            for (String metric : unavailableMetrics) {
                sb.append("- ").append(metric).append("\n");
            }
        }

        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder class for SparkData.
     */
    public static final class Builder {
        private String profileId;
        private long startTime;
        private long endTime;
        private PlatformInfo platform;
        private SystemInfo system;
        /**
         * The collections start non-null, so the add methods work without a setter being called
         * first.
         */
        private List<ThreadNode> threads = new ArrayList<>();
        private Map<String, TickInfo> tickData = new HashMap<>();
        private List<String> unavailableMetrics = new ArrayList<>();
        private String rawJson;

        private Builder() {}

        public Builder profileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder platform(PlatformInfo platform) {
            this.platform = platform;
            return this;
        }

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder threads(List<ThreadNode> threads) {
            // The caller's list itself is stored, not a copy. Later addThread calls therefore
            // append to that same list, and passing null resets to a fresh empty list.
            this.threads = (threads != null) ? threads : new ArrayList<>();
            return this;
        }

        public Builder addThread(ThreadNode thread) {
            // Null threads are silently dropped rather than stored.
            if (thread != null) {
                this.threads.add(thread);
            }
            return this;
        }

        public Builder tickData(Map<String, TickInfo> tickData) {
            this.tickData = (tickData != null) ? tickData : new HashMap<>();
            return this;
        }

        public Builder addTickData(String key, TickInfo info) {
            // Both key and value must be non-null. A repeated key replaces the earlier TickInfo.
            if (key != null && info != null) {
                this.tickData.put(key, info);
            }
            return this;
        }

        public Builder unavailableMetrics(List<String> unavailableMetrics) {
            this.unavailableMetrics = (unavailableMetrics != null) ? unavailableMetrics : new ArrayList<>();
            return this;
        }

        public Builder addUnavailableMetric(String metric) {
            // Null, empty and whitespace-only names are skipped. For example, "  " is ignored,
            // while "tps" is kept.
            if (metric != null && !metric.isBlank()) {
                this.unavailableMetrics.add(metric);
            }
            return this;
        }

        public Builder rawJson(String rawJson) {
            this.rawJson = rawJson;
            return this;
        }

        /**
         * build() may be called more than once. Each result takes its own snapshot of the
         * collections as they are at that moment.
         */
        public SparkData build() {
            return new SparkData(this);
        }
    }
}
