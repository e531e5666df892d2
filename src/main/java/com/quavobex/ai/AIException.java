package com.quavobex.ai;

/**
 * Exception thrown when an AI provider cannot complete an analysis.
 * The error type tells the caller which message to show.
 */
public class AIException extends Exception {

    /**
     * The kind of failure.
     */
    public enum ErrorType {
        CONFIGURATION_ERROR,
        API_KEY_MISSING,
        API_KEY_INVALID,
        RATE_LIMITED,
        TIMEOUT,
        NETWORK_ERROR,
        INVALID_RESPONSE,
        PROVIDER_ERROR
    }

    private final ErrorType errorType;

    public AIException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public AIException(String message, Throwable cause, ErrorType errorType) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
