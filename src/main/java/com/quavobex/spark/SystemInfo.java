/*
 * Holds one immutable snapshot of JVM, OS, CPU, heap, uptime and MSPT figures from a profile and
 * renders it as multi-line text. The Builder collects values one setter at a time, and build()
 * copies them all at once. A value that is never set stays null for text fields and 0 for numbers.
 * toFormattedString cannot tell an unset number from a real zero.
 */
package com.quavobex.spark;

/**
 * Represents system information from Spark profiler data.
 */
public final class SystemInfo {
    private final String javaVersion;
    private final String javaVendor;
    private final String osName;
    private final String osArch;
    private final int cpuCores;
    /**
     * Heap sizes are whole mebibytes, because the parser truncates the byte counts before storing
     * them.
     */
    private final long heapUsedMb;
    private final long heapMaxMb;
    private final double cpuProcess;
    private final double cpuSystem;
    /**
     * Uptime is kept in milliseconds, and toFormattedString reports it as whole minutes.
     */
    private final long uptimeMs;
    /**
     * The MSPT mean, max and min are stored and exposed by getters, but toFormattedString does not
     * print them.
     */
    private final double msptMean;
    private final double msptMax;
    private final double msptMin;

    private SystemInfo(Builder builder) {
        this.javaVersion = builder.javaVersion;
        this.javaVendor = builder.javaVendor;
        this.osName = builder.osName;
        this.osArch = builder.osArch;
        this.cpuCores = builder.cpuCores;
        this.heapUsedMb = builder.heapUsedMb;
        this.heapMaxMb = builder.heapMaxMb;
        this.cpuProcess = builder.cpuProcess;
        this.cpuSystem = builder.cpuSystem;
        this.uptimeMs = builder.uptimeMs;
        this.msptMean = builder.msptMean;
        this.msptMax = builder.msptMax;
        this.msptMin = builder.msptMin;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public int getCpuCores() {
        return cpuCores;
    }

    public long getHeapUsedMb() {
        return heapUsedMb;
    }

    public long getHeapMaxMb() {
        return heapMaxMb;
    }

    public double getCpuProcess() {
        return cpuProcess;
    }

    public double getCpuSystem() {
        return cpuSystem;
    }

    public long getUptimeMs() {
        return uptimeMs;
    }

    public double getMsptMean() {
        return msptMean;
    }

    public double getMsptMax() {
        return msptMax;
    }

    public double getMsptMin() {
        return msptMin;
    }

    /**
     * The Java and OS lines are written only when their text value is non-null. The CPU, heap and
     * uptime lines always appear and show 0 when unset. The arch is printed in parentheses after
     * the OS name.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        if (javaVersion != null) {
            sb.append("Java Version: ").append(javaVersion).append("\n");
        }
        if (javaVendor != null) {
            sb.append("Java Vendor: ").append(javaVendor).append("\n");
        }
        if (osName != null) {
            sb.append("OS: ").append(osName).append(" (").append(osArch).append(")\n");
        }
        sb.append("CPU Cores: ").append(cpuCores).append("\n");
        // Example: heapUsedMb 1536 and heapMaxMb 4096 give Heap Memory: 1536MB / 4096MB.
        sb.append("Heap Memory: ").append(heapUsedMb).append("MB / ").append(heapMaxMb).append("MB\n");
        // The value is printed as stored with one decimal and no scaling, so 12.34 shows as 12.3%.
        // The decimal separator follows the default locale.
        sb.append("CPU Usage (Process): ").append(String.format("%.1f", cpuProcess)).append("%\n");
        sb.append("CPU Usage (System): ").append(String.format("%.1f", cpuSystem)).append("%\n");
        // Integer division truncates twice: 185000 ms becomes 185 seconds, then 3 minutes.
        // Anything under 60000 ms prints as 0 minutes.
        sb.append("Uptime: ").append(uptimeMs / 1000 / 60).append(" minutes\n");
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts at null or 0, and each setter simply overwrites it. Calling build() more
     * than once yields separate SystemInfo objects with the same values.
     */
    public static final class Builder {
        private String javaVersion;
        private String javaVendor;
        private String osName;
        private String osArch;
        private int cpuCores;
        private long heapUsedMb;
        private long heapMaxMb;
        private double cpuProcess;
        private double cpuSystem;
        private long uptimeMs;
        private double msptMean;
        private double msptMax;
        private double msptMin;

        public Builder javaVersion(String javaVersion) {
            this.javaVersion = javaVersion;
            return this;
        }

        public Builder javaVendor(String javaVendor) {
            this.javaVendor = javaVendor;
            return this;
        }

        public Builder osName(String osName) {
            this.osName = osName;
            return this;
        }

        public Builder osArch(String osArch) {
            this.osArch = osArch;
            return this;
        }

        public Builder cpuCores(int cpuCores) {
            this.cpuCores = cpuCores;
            return this;
        }

        public Builder heapUsedMb(long heapUsedMb) {
            this.heapUsedMb = heapUsedMb;
            return this;
        }

        public Builder heapMaxMb(long heapMaxMb) {
            this.heapMaxMb = heapMaxMb;
            return this;
        }

        public Builder cpuProcess(double cpuProcess) {
            this.cpuProcess = cpuProcess;
            return this;
        }

        public Builder cpuSystem(double cpuSystem) {
            this.cpuSystem = cpuSystem;
            return this;
        }

        public Builder uptimeMs(long uptimeMs) {
            this.uptimeMs = uptimeMs;
            return this;
        }

        public Builder msptMean(double msptMean) {
            this.msptMean = msptMean;
            return this;
        }

        public Builder msptMax(double msptMax) {
            this.msptMax = msptMax;
            return this;
        }

        public Builder msptMin(double msptMin) {
            this.msptMin = msptMin;
            return this;
        }

        public SystemInfo build() {
            return new SystemInfo(this);
        }
    }
}
