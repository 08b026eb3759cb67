/*
 * Paid features (e.g. "feature_ai_summary") are allowed only once activated for the device.
 * Nothing in the SDK activates one (the billing side answers unpaid), so every check answers not
 * activated, and callers take their fallback (FileProcessingManager uses the simple endpoints).
 */
package com.pellanex.sdk.core.feature;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TcFeatureManager {
    public static final int ERROR_CODE_FEATURE_NOT_ACTIVATED = 1003;
    private static final TcFeatureManager INSTANCE = new TcFeatureManager();
    final Set<String> activatedFeatures = new CopyOnWriteArraySet<>();

    public static TcFeatureManager getInstance() {
        return INSTANCE;
    }

    public FeatureCheckResult checkFeature(String featureName) {
        if (activatedFeatures.contains(featureName)) return new FeatureCheckResult(true, 0, null);
        return new FeatureCheckResult(false, ERROR_CODE_FEATURE_NOT_ACTIVATED, "Feature not activated: " + featureName);
    }

    /** An activated feature serves every language. */
    public FeatureCheckResult checkFeatureLanguage(String featureName, String language) {
        return checkFeature(featureName);
    }
}
