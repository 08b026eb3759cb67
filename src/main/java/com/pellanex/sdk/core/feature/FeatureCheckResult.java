/*
 * Whether a feature may be used; when not, the error code and message to report.
 */
package com.pellanex.sdk.core.feature;

public class FeatureCheckResult {
    private final boolean allowed;
    private final int code;
    private final String message;

    public FeatureCheckResult(boolean allowed, int code, String message) {
        this.allowed = allowed;
        this.code = code;
        this.message = message;
    }

    public boolean isAllowed() { return allowed; }
    public int getCode() { return code; }
    public String getMessage() { return message; }
}
