/*
 * Represents one profiled thread as an immutable value holding name, state, time, percentage and
 * its top-level StackFrames. It can render itself as a short text summary. Instances come from the
 * Builder, whose frame list is copied into an unmodifiable list when build() runs.
 */
package com.quavobex.spark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a thread in a Spark profiler report.
 */
public final class ThreadNode {
    private final String name;
    private final String state;
    private final double time;
    private final double percentage;
    private final List<StackFrame> children;

    private ThreadNode(Builder builder) {
        this.name = builder.name;
        this.state = builder.state;
        this.time = builder.time;
        this.percentage = builder.percentage;
        // The copy isolates this node from later changes to the builder's list, and the wrapper
        // makes getChildren read-only.
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public double getTime() {
        return time;
    }

    public double getPercentage() {
        return percentage;
    }

    public List<StackFrame> getChildren() {
        return children;
    }

    /**
     * Produces a header line, a time line and at most ten frame lines. A null state is left out,
     * but a null name prints as the text null.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Thread: ").append(name);
        if (state != null) {
            sb.append(" [").append(state).append("]");
        }
        sb.append("\n");
        sb.append("  Time: ").append(String.format("%.2f", time)).append("ms (")
          .append(String.format("%.1f", percentage)).append("%)\n");
        
        // A thread with no frames gets no Top Methods block at all.
        if (!children.isEmpty()) {
            sb.append("  Top Methods:\n");
            int count = 0;
            for (StackFrame frame : children) {
                // The post-increment lets frames 0 to 9 print, and on the eleventh frame the rest
                // is summed up. For example, 13 frames print 10 lines and then ... and 3 more.
                // With exactly 10 frames the loop ends without the summary line.
                if (count++ >= 10) {
                    sb.append("    ... and ").append(children.size() - 10).append(" more\n");
                    break;
                }
                sb.append("    ").append(frame.toFormattedString()).append("\n");
            }
        }
        
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private String state;
        private double time;
        private double percentage;
        private List<StackFrame> children = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder time(double time) {
            this.time = time;
            return this;
        }

        public Builder percentage(double percentage) {
            this.percentage = percentage;
            return this;
        }

        /**
         * Adopts the given list itself, not a copy, so later addChild calls append to the caller's
         * list. A null argument resets it to a new empty list.
         */
        public Builder children(List<StackFrame> children) {
            this.children = children != null ? children : new ArrayList<>();
            return this;
        }

        public Builder addChild(StackFrame child) {
            if (child != null) {
                this.children.add(child);
            }
            return this;
        }

        public ThreadNode build() {
            return new ThreadNode(this);
        }
    }
}
