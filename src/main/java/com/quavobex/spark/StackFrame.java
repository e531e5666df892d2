/*
 * Holds one profiler stack frame as an immutable value: class, method, parent class, time,
 * percentage and child frames. Values are gathered in the mutable Builder and copied once by
 * build(). getFullMethodName and toFormattedString derive display text from those values.
 */
package com.quavobex.spark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a stack frame in a Spark profiler thread.
 */
public final class StackFrame {
    private final String className;
    private final String methodName;
    private final String parentClass;
    private final double time;
    private final double percentage;
    private final List<StackFrame> children;

    private StackFrame(Builder builder) {
        this.className = builder.className;
        this.methodName = builder.methodName;
        this.parentClass = builder.parentClass;
        this.time = builder.time;
        this.percentage = builder.percentage;
        // The constructor takes a read-only snapshot of the builder's list. Callers of getChildren
        // cannot add to it, and later changes to the builder do not reach it.
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParentClass() {
        return parentClass;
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
     * Joins class and method with a dot; class a.B and method run give a.B.run. With no class name
     * only the method is returned, and a null method name appears as the text null.
     */
    public String getFullMethodName() {
        if (className == null) {
            return methodName;
        }
        return className + "." + methodName;
    }

    /**
     * Example: a.B.run with time 12.346 and percentage 45.67 renders as a.B.run (12.35ms, 45.7%).
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getFullMethodName());
        sb.append(" (")
          .append(String.format("%.2f", time)).append("ms, ")
          .append(String.format("%.1f", percentage)).append("%)");
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String className;
        private String methodName;
        private String parentClass;
        private double time;
        private double percentage;
        private List<StackFrame> children = new ArrayList<>();

        public Builder className(String className) {
            this.className = className;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder parentClass(String parentClass) {
            this.parentClass = parentClass;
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

        /**
         * Null frames are ignored, so the built frame never holds a null child.
         */
        public Builder addChild(StackFrame child) {
            if (child != null) {
                this.children.add(child);
            }
            return this;
        }

        public StackFrame build() {
            return new StackFrame(this);
        }
    }
}
