/*
 * Holds the outcome of one AI analysis as an immutable value that callers assemble through the
 * nested Builder. Setters replace null text with an empty string and can be chained, and build()
 * copies the collected issues into a read-only list. Later changes to the builder therefore never
 * reach a response that was already built. Each issue pairs a Severity with a title and a
 * description.
 */
package com.quavobex.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the response from an AI provider analysis.
 */
public final class AIResponse {

    /**
     * Severity level for detected issues.
     */
    public enum Severity {
        /**
         * Declaration order gives CRITICAL ordinal 0 through LOW ordinal 3, so the enum's natural
         * ordering sorts the most severe issues first.
         */
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * Represents a detected performance issue.
     */
    public static final class DetectedIssue {
        private final Severity severity;
        private final String title;
        private final String description;

        /**
         * Unlike the Builder setters, this constructor does no null replacement, so these getters
         * can return null.
         */
        public DetectedIssue(Severity severity, String title, String description) {
            this.severity = severity;
            this.title = title;
            this.description = description;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    private final String summary;
    private final List<DetectedIssue> issues;
    private final String evidence;
    private final String recommendedFixes;
    private final String risksIfIgnored;
    private final String assumptions;
    private final String rawResponse;
    private final long processingTimeMs;

    private AIResponse(Builder builder) {
        this.summary = builder.summary;
        // Copying before wrapping keeps this list fixed: if the builder held [A] and gets B after
        // build(), this response still has only [A].
        this.issues = Collections.unmodifiableList(new ArrayList<>(builder.issues));
        this.evidence = builder.evidence;
        this.recommendedFixes = builder.recommendedFixes;
        this.risksIfIgnored = builder.risksIfIgnored;
        this.assumptions = builder.assumptions;
        this.rawResponse = builder.rawResponse;
        this.processingTimeMs = builder.processingTimeMs;
    }

    public String getSummary() {
        return summary;
    }

    public List<DetectedIssue> getIssues() {
        return issues;
    }

    public String getEvidence() {
        return evidence;
    }

    public String getRecommendedFixes() {
        return recommendedFixes;
    }

    public String getRisksIfIgnored() {
        return risksIfIgnored;
    }

    public String getAssumptions() {
        return assumptions;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public long getProcessingTimeMs() {
        return processingTimeMs;
    }

    /**
     * Create a new builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AIResponse.
     */
    public static final class Builder {
        /**
         * Every text field starts as an empty string, so a response built with no setters returns
         * "" from each text getter and 0 for the time.
         */
        private String summary = "";
        private List<DetectedIssue> issues = new ArrayList<>();
        private String evidence = "";
        private String recommendedFixes = "";
        private String risksIfIgnored = "";
        private String assumptions = "";
        private String rawResponse = "";
        private long processingTimeMs = 0;

        private Builder() {
        }

        public Builder summary(String summary) {
            // The same null-to-empty rule holds for every text setter, so summary(null) gives ""
            // rather than null.
            this.summary = summary != null ? summary : "";
            return this;
        }

        public Builder issues(List<DetectedIssue> issues) {
            // The given list itself is kept, not a copy, so a later addIssue call appends to that
            // same list object.
            this.issues = issues != null ? issues : new ArrayList<>();
            return this;
        }

        public Builder addIssue(DetectedIssue issue) {
            // A null issue is dropped silently, so the issue count only grows for non-null
            // arguments.
            if (issue != null) {
                this.issues.add(issue);
            }
            return this;
        }

        public Builder evidence(String evidence) {
            this.evidence = evidence != null ? evidence : "";
            return this;
        }

        public Builder recommendedFixes(String recommendedFixes) {
            this.recommendedFixes = recommendedFixes != null ? recommendedFixes : "";
            return this;
        }

        public Builder risksIfIgnored(String risksIfIgnored) {
            this.risksIfIgnored = risksIfIgnored != null ? risksIfIgnored : "";
            return this;
        }

        public Builder assumptions(String assumptions) {
            this.assumptions = assumptions != null ? assumptions : "";
            return this;
        }

        public Builder rawResponse(String rawResponse) {
            this.rawResponse = rawResponse != null ? rawResponse : "";
            return this;
        }

        /**
         * No range check is done, so any long value, including a negative one, is stored as
         * passed.
         */
        public Builder processingTimeMs(long processingTimeMs) {
            this.processingTimeMs = processingTimeMs;
            return this;
        }

        /**
         * Each call copies the current issues, so building twice with an addIssue in between
         * yields two responses with different issue lists.
         */
        public AIResponse build() {
            return new AIResponse(this);
        }
    }
}
