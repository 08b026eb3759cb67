/*
 * Result types that ScreenCaseDataParser produces for one message from the case, and the payload
 * records they carry; WelmeDexScreenCaseControlOperate reads each one through its value.
 */
package com.welmedex.ai.casecmd

/**
 * Sealed, so a when over a ParseResult must name all seventeen cases or have an else branch;
 * sixteen of them wrap one payload record as value, while ErrorResult carries its code and message
 * directly.
 */
sealed class ParseResult {
    data class VersionResult(val value: VersionData) : ParseResult()
    data class DeviceStatusResult(val value: DeviceStatus) : ParseResult()
    data class BatteryLevelResult(val value: BatteryLevel) : ParseResult()
    data class HeadsetAddressResult(val value: HeadsetAddress) : ParseResult()
    /**
     * The payload type here is LanguageConfig, which holds the screen size and the language
     * support flags; ScreenCaseCallback.onScreenFeatures receives it.
     */
    data class ScreenFeaturesResult(val value: LanguageConfig) : ParseResult()
    data class ScreenInfoResult(val value: ScreenInfo) : ParseResult()
    data class SingleFlagResult(val value: SingleFlag) : ParseResult()
    data class FeatureFlagsResult(val value: FeatureFlags) : ParseResult()
    data class StorageConfigResult(val value: StorageConfig) : ParseResult()
    data class CapacityResult(val value: CapacityData) : ParseResult()
    data class HeadsetListResult(val value: HeadsetNameList) : ParseResult()
    data class ContactsResult(val value: ContactsInfo) : ParseResult()
    data class RawPayloadResult(val value: RawPayload) : ParseResult()
    data class BoolFlagResult(val value: BoolFlag) : ParseResult()
    data class BoolStateResult(val value: BoolState) : ParseResult()
    data class StateResult(val value: StateData) : ParseResult()
    data class ErrorResult(val code: Int, val message: String) : ParseResult()
}

data class VersionData(val major: Int, val minor: Int)

/**
 * Every field is an enum except volumeLevel, autoMuteStatus and phoneVolume, which stay plain Ints
 * with no range checked here.
 */
data class DeviceStatus(
    val leftEarConnect: DeviceConnectState,
    val rightEarConnect: DeviceConnectState,
    val headsetPlayStatus: HeadsetPlayState,
    val leftEarCharging: ChargeState,
    val rightEarCharging: ChargeState,
    val caseCharging: ChargeState,
    val leftEarFindState: FindState,
    val rightEarFindState: FindState,
    val caseLidState: CaseLidState,
    val batteryState: BatteryState,
    val volumeLevel: Int,
    val noiseMode: NoiseMode,
    val eqMode: EqMode,
    val autoMuteStatus: Int,
    val phoneVolume: Int,
    val currentLanguage: DeviceLanguage
)

data class BatteryLevel(val caseLevel: Int, val leftLevel: Int, val rightLevel: Int)

data class HeadsetAddress(val address: String, val name: String)

data class LanguageConfig(val screenWidth: Int, val screenHeight: Int, val languageSupport: List<Boolean>)

data class ScreenInfo(val songListSize: Int, val wallpaperListSize: Int, val currentIndex: Int, val currentPosition: Int)

data class SingleFlag(val value: Boolean)

data class FeatureFlags(val flags: List<Boolean>)

/**
 * All four fields are nullable, so a reply may leave either disk type or either path unset.
 */
data class StorageConfig(
    val musicDisk: StorageType?,
    val wallpaperDisk: StorageType?,
    val musicPath: String?,
    val wallpaperPath: String?
)

/**
 * Both counts are Long, so sizes above Int.MAX_VALUE (2147483647 bytes) still fit.
 */
data class CapacityData(val totalBytes: Long, val freeBytes: Long)

/**
 * totalCount is held apart from list, so nothing here makes it equal list.size; each Pair holds
 * two strings.
 */
data class HeadsetNameList(val totalCount: Int, val list: List<Pair<String, String>>)

data class ContactsInfo(val totalCount: Int, val firstHotspot: String, val otherNames: List<String>)

/**
 * A plain class because a data class with a ByteArray would still compare the array by reference;
 * compare two payloads with bytes.contentEquals.
 */
class RawPayload(val bytes: ByteArray)

data class BoolFlag(val value: Boolean)

data class BoolState(val value: Boolean)

data class StateData(val code: Int, val success: Boolean)
