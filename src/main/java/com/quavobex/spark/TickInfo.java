package com.quavobex.spark;

/**
 * Represents tick rate data from Spark profiler data.
 */
public final class TickInfo {
    /**
     * Immutable snapshot. Values the source lacked stay 0; a 0 MSPT or tick duration is not
     * printed, since no server ticks in zero time.
     */
    private final double tps;
    private final double tps5m;
    private final double tps15m;
    private final double mspt;
    private final double tickDuration5s;
    private final double tickDuration10s;
    private final double tickDuration1m;
    private final double tickDuration5m;
    private final double tickDuration15m;

    private TickInfo(Builder builder) {
        this.tps = builder.tps;
        this.tps5m = builder.tps5m;
        this.tps15m = builder.tps15m;
        this.mspt = builder.mspt;
        this.tickDuration5s = builder.tickDuration5s;
        this.tickDuration10s = builder.tickDuration10s;
        this.tickDuration1m = builder.tickDuration1m;
        this.tickDuration5m = builder.tickDuration5m;
        this.tickDuration15m = builder.tickDuration15m;
    }

    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TPS: ").append(String.format("%.2f", tps)).append(" (1m), ")
          .append(String.format("%.2f", tps5m)).append(" (5m), ")
          .append(String.format("%.2f", tps15m)).append(" (15m)\n");
        appendMs(sb, "MSPT", mspt);
        appendMs(sb, "Tick Duration (5s)", tickDuration5s);
        appendMs(sb, "Tick Duration (10s)", tickDuration10s);
        appendMs(sb, "Tick Duration (1m)", tickDuration1m);
        appendMs(sb, "Tick Duration (5m)", tickDuration5m);
        appendMs(sb, "Tick Duration (15m)", tickDuration15m);
        return sb.toString();
    }

    private static void appendMs(StringBuilder sb, String label, double value) {
        if (value > 0) {
            sb.append(label).append(": ").append(String.format("%.2f", value)).append("ms\n");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double tps;
        private double tps5m;
        private double tps15m;
        private double mspt;
        private double tickDuration5s;
        private double tickDuration10s;
        private double tickDuration1m;
        private double tickDuration5m;
        private double tickDuration15m;

        public Builder tps(double tps) {
            this.tps = tps;
            return this;
        }

        public Builder tps5m(double tps5m) {
            this.tps5m = tps5m;
            return this;
        }

        public Builder tps15m(double tps15m) {
            this.tps15m = tps15m;
            return this;
        }

        public Builder mspt(double mspt) {
            this.mspt = mspt;
            return this;
        }

        public Builder tickDuration5s(double tickDuration5s) {
            this.tickDuration5s = tickDuration5s;
            return this;
        }

        public Builder tickDuration10s(double tickDuration10s) {
            this.tickDuration10s = tickDuration10s;
            return this;
        }

        public Builder tickDuration1m(double tickDuration1m) {
            this.tickDuration1m = tickDuration1m;
            return this;
        }

        public Builder tickDuration5m(double tickDuration5m) {
            this.tickDuration5m = tickDuration5m;
            return this;
        }

        public Builder tickDuration15m(double tickDuration15m) {
            this.tickDuration15m = tickDuration15m;
            return this;
        }

        public TickInfo build() {
            return new TickInfo(this);
        }
    }
}
