package com.pellanex.sdk.core.feature

/** Activates paid features for the speech tests, as a paid account would; only tests do this. */
object SpeechFeatures {
    fun activate(vararg names: String) = TcFeatureManager.getInstance().activatedFeatures.addAll(names)

    fun clear() = TcFeatureManager.getInstance().activatedFeatures.clear()
}
