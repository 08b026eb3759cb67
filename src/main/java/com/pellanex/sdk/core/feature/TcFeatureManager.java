/*
 * Paid features (e.g. "feature_ai_summary") are allowed only once activated for the device.
 * Nothing in the SDK activates one, so every check answers not activated, and callers take their
 * fallback (FileProcessingManager uses the simple endpoints).
 */
package com.pellanex.sdk.core.feature;

public class TcFeatureManager {
    public static final int ERROR_CODE_FEATURE_NOT_ACTIVATED = 1003;
    private static final TcFeatureManager INSTANCE = new TcFeatureManager();

    public static TcFeatureManager getInstance() {
        return INSTANCE;
    }

    public FeatureCheckResult checkFeature(String featureName) {
        return new FeatureCheckResult(false, ERROR_CODE_FEATURE_NOT_ACTIVATED, "Feature not activated: " + featureName);
    }
}
