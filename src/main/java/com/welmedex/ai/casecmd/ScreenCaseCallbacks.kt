/*
 * Callbacks of WelmeDexScreenCaseControlOperate: the one-shot answer to each query, the result of
 * each setting as (success, code, message), and ScreenCaseCallback, which sees every routed result
 * and has an empty default for each.
 */
package com.welmedex.ai.casecmd

/**
 * Each query callback is a fun interface with one method, so a Kotlin lambda can be passed for it;
 * its argument is the same record that the matching ParseResult carries.
 */
fun interface VersionInfoCallback { fun onVersionInfo(version: VersionData) }

fun interface DeviceStatusCallback { fun onDeviceStatus(status: DeviceStatus) }

fun interface DeviceBatteryCallback { fun onBatteryLevel(level: BatteryLevel) }

fun interface HeadsetNameCallback { fun onHeadsetName(headset: HeadsetAddress) }

fun interface ScreenResolutionCallback { fun onScreenFeatures(config: LanguageConfig) }

fun interface WallpaperInfoCallback { fun onWallpaperInfo(info: ScreenInfo) }

/**
 * Receives FeatureFlags; LanguageConfig itself goes to ScreenResolutionCallback.
 */
fun interface LanguageConfigCallback { fun onLanguageConfig(flags: FeatureFlags) }

fun interface RemainingCapacityCallback { fun onRemainingCapacity(capacity: CapacityData) }

/**
 * The seven setting callbacks from here on share the (success, code, message) shape but are
 * distinct types, so an instance of one cannot be passed where another is expected.
 */
fun interface ColorSettingCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface LanguageCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface IntSettingCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface IndexSettingCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface NoiseModeCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface EqModeCallback { fun onResult(success: Boolean, code: Int, message: String) }

fun interface FindHeadsetCallback { fun onResult(success: Boolean, code: Int, message: String) }

/**
 * Not a fun interface: it has seventeen methods, each with an empty default body, so an
 * implementer overrides only the results it cares about.
 */
interface ScreenCaseCallback {
    fun onVersionInfo(version: VersionData) {}
    fun onDeviceStatus(status: DeviceStatus) {}
    fun onBatteryLevel(level: BatteryLevel) {}
    fun onHeadsetName(headset: HeadsetAddress) {}
    fun onScreenFeatures(config: LanguageConfig) {}
    fun onScreenInfo(info: ScreenInfo) {}
    fun onSingleFlag(flag: SingleFlag) {}
    fun onFeatureFlags(flags: FeatureFlags) {}
    fun onStorageConfig(config: StorageConfig) {}
    fun onRemainingCapacity(capacity: CapacityData) {}
    fun onHeadsetList(list: HeadsetNameList) {}
    fun onContacts(contacts: ContactsInfo) {}
    fun onRawPayload(payload: RawPayload) {}
    fun onBoolFlag(flag: BoolFlag) {}
    fun onBoolState(state: BoolState) {}
    fun onState(state: StateData) {}
    /**
     * Takes the code and message of an ErrorResult as two arguments instead of the result object.
     */
    fun onError(code: Int, message: String) {}
}
