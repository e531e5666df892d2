package com.quavobex.ai;

import com.quavobex.spark.SparkData;

/**
 * An analysis request: the Spark data and the settings the provider sends with it.
 */
public final class AIRequest {

    private final SparkData sparkData;
    private final String languageCode;
    private final String model;
    private final double temperature;
    private final int maxTokens;

    private AIRequest(Builder builder) {
        this.sparkData = builder.sparkData;
        this.languageCode = builder.languageCode;
        this.model = builder.model;
        this.temperature = builder.temperature;
        this.maxTokens = builder.maxTokens;
    }

    public SparkData getSparkData() {
        return sparkData;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getModel() {
        return model;
    }

    public double getTemperature() {
        return temperature;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AIRequest.
     */
    public static final class Builder {
        private SparkData sparkData;
        private String languageCode;
        private String model;
        private double temperature;
        private int maxTokens;

        private Builder() {
        }

        public Builder sparkData(SparkData sparkData) {
            this.sparkData = sparkData;
            return this;
        }

        public Builder languageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder temperature(double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder maxTokens(int maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public AIRequest build() {
            return new AIRequest(this);
        }
    }
}
