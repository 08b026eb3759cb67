/*
 * Acts as one process-wide controller for a screen case device. It turns typed requests into
 * packets through ScreenFeatures and sends them over the main link through sdkDataCallback or over
 * the SCO link through ScoDeviceManager. Replies enter at onDataReceived, are parsed by
 * ScreenCaseDataParser and are fanned out by dispatchIncomingPacket, which passes StateResult
 * codes on to dispatchResponse. Each query or setting method stores a one-shot callback before
 * sending, and the matching reply invokes it and then clears it, while the ScreenCaseCallback set
 * through setCallback sees every routed result. While recording is true, audio frames sent over
 * SCO can also be written to a file between startAudioRecording and stopAudioRecording.
 */
package com.welmedex.ai.casecmd

import android.os.Environment
import gk.AppRuntime
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Because this is an object, the callbacks, the parser and the recording stream are shared by
 * every caller in the process. Two callers running the same query at once replace each other's
 * one-shot callback.
 */
object WelmeDexScreenCaseControlOperate {

    // -------------------------------------------------------------------------
    // UUID Constants
    // -------------------------------------------------------------------------
    val serviceUuid: UUID = UUID.fromString("0000AF00-0000-1000-8000-00805F9B34FB")
    /**
     * Passed together with serviceUuid as the target of every main-link send in sendToDevice.
     */
    val notifyUuid: UUID = UUID.fromString("0000AF01-0000-1000-8000-00805F9B34FB")
    val writeUuid: UUID = UUID.fromString("0000AF02-0000-1000-8000-00805F9B34FB")
    /**
     * onDataReceived sends data that arrives on this UUID or on bf03Uuid to the parser.
     */
    val indicateUuid: UUID = UUID.fromString("0000AF03-0000-1000-8000-00805F9B34FB")
    /**
     * Data on this UUID or on bf04Uuid is parsed and dispatched the same way as data on
     * indicateUuid.
     */
    val readUuid: UUID = UUID.fromString("0000AF04-0000-1000-8000-00805F9B34FB")
    val bf01Uuid: UUID = UUID.fromString("0000BF01-0000-1000-8000-00805F9B34FB")
    val bf03Uuid: UUID = UUID.fromString("0000BF03-0000-1000-8000-00805F9B34FB")
    val bf04Uuid: UUID = UUID.fromString("0000BF04-0000-1000-8000-00805F9B34FB")
    /**
     * Combines the main-link receive UUIDs with the SCO notify UUID from AppRuntime.
     * onDataReceived handles only the first four and ignores any other UUID.
     */
    val uuidList: List<UUID> = listOf(
        readUuid, indicateUuid, bf04Uuid, bf03Uuid, AppRuntime.scoNotifyUuid
    )

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------
    private var dataParser: ScreenCaseDataParser? = ScreenCaseDataParser()
    /**
     * Transport used by sendToDevice. While it is null, main-link packets are logged but silently
     * dropped.
     */
    var sdkDataCallback: SdkDataCallback? = null
    /**
     * Long-lived listener that gets every result routed by dispatchIncomingPacket, in addition to
     * any one-shot callback. It stays in place until setCallback replaces it.
     */
    private var callback: ScreenCaseCallback? = null

    /**
     * Set by the caller. sendAudioFrame writes frames to the file only while this is true.
     * startAudioRecording returns early when it is false, so it must be true before a recording
     * can start.
     */
    var recording: Boolean = false
    /**
     * Only startAudioRecording assigns it, and stopAudioRecording leaves it pointing at the last
     * file.
     */
    var audioFilePath: String? = null
        private set
    /**
     * Open between a successful startAudioRecording and the next effective stopAudioRecording, and
     * null otherwise. While it is null, writeAudioToFile does nothing.
     */
    private var audioOutputStream: FileOutputStream? = null
    private var audioDirectory: File? = null

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------
    private var versionInfoCallback: VersionInfoCallback? = null
    /**
     * Each query callback below is one-shot: its setter stores it, and dispatchIncomingPacket
     * invokes it on the first matching result and then sets it to null. A second query sent before
     * the reply replaces the first callback, so only the latest one is told.
     */
    private var deviceStatusCallback: DeviceStatusCallback? = null
    private var deviceBatteryCallback: DeviceBatteryCallback? = null
    private var headsetNameCallback: HeadsetNameCallback? = null
    private var screenResolutionCallback: ScreenResolutionCallback? = null
    private var wallpaperInfoCallback: WallpaperInfoCallback? = null
    private var languageConfigCallback: LanguageConfigCallback? = null
    private var remainingCapacityCallback: RemainingCapacityCallback? = null

    /**
     * Setting callbacks are answered through StateData codes in dispatchResponse, not through
     * typed results. Each one is cleared once its code arrives, even if it was already null.
     */
    private var colorSettingCallback: ColorSettingCallback? = null
    private var languageCallback: LanguageCallback? = null
    private var intSettingCallback: IntSettingCallback? = null
    private var indexSettingCallback: IndexSettingCallback? = null
    private var noiseModeCallback: NoiseModeCallback? = null
    private var eqModeCallback: EqModeCallback? = null
    private var findHeadsetCallback: FindHeadsetCallback? = null

    // -------------------------------------------------------------------------
    // Query — device info
    // -------------------------------------------------------------------------

    /** Query version info. */
    fun setVersionInfoCallback(callback: VersionInfoCallback? = null) {
        // Stored before the query goes out, so a fast reply finds it. Passing null clears any
        // pending callback while the query is still sent.
        this.versionInfoCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.VERSION_INFO))
    }

    /** Query device status. */
    fun setDeviceStatusCallback(callback: DeviceStatusCallback? = null) {
        this.deviceStatusCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.DEVICE_STATUS))
    }

    /** Query device battery level. */
    fun setDeviceBatteryCallback(callback: DeviceBatteryCallback? = null) {
        this.deviceBatteryCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.DEVICE_BATTERY))
    }

    /** Query headset name and address. */
    fun setHeadsetNameCallback(callback: HeadsetNameCallback? = null) {
        this.headsetNameCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.HEADSET_NAME_ADDRESS))
    }

    /** Query screen resolution and supported feature flags. */
    fun setScreenResolutionCallback(callback: ScreenResolutionCallback? = null) {
        this.screenResolutionCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.SCREEN_RESOLUTION_FEATURES))
    }

    /** Query current wallpaper info. */
    fun setWallpaperInfoCallback(callback: WallpaperInfoCallback? = null) {
        this.wallpaperInfoCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.CURRENT_WALLPAPER_INFO))
    }

    /** Query language configuration. */
    fun setLanguageConfigCallback(callback: LanguageConfigCallback? = null) {
        this.languageConfigCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.LANGUAGE_CONFIG))
    }

    /** Query device remaining capacity. */
    fun setRemainingCapacityCallback(callback: RemainingCapacityCallback? = null) {
        this.remainingCapacityCallback = callback
        sendToDevice(ScreenFeatures.buildQuery(QueryType.DEVICE_REMAINING_CAPACITY))
    }

    // -------------------------------------------------------------------------
    // Response dispatch for setting callbacks
    // -------------------------------------------------------------------------

    /**
     * Dispatches a parsed response to the corresponding registered setting callback.
     * Called from dispatchIncomingPacket for codes 0xAA01–0xAA08.
     */
    fun dispatchResponse(state: StateData) {
        // Maps each response code to one setting callback. Success is reported as code 0 with
        // "Success", and failure as -1 with "Failed". For example, a StateData with code 0xAA03
        // and success false calls intSettingCallback.onResult(false, -1, "Failed") and then clears
        // it. Codes not listed here, including 0xAA06, fall to the empty else branch and are
        // ignored.
        when (state.code) {
            0xAA01 -> { colorSettingCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); colorSettingCallback = null }
            0xAA02 -> { languageCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); languageCallback = null }
            0xAA03 -> { intSettingCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); intSettingCallback = null }
            0xAA04 -> { indexSettingCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); indexSettingCallback = null }
            0xAA05 -> { noiseModeCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); noiseModeCallback = null }
            0xAA07 -> { eqModeCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); eqModeCallback = null }
            0xAA08 -> { findHeadsetCallback?.onResult(state.success, if (state.success) 0 else -1, if (state.success) "Success" else "Failed"); findHeadsetCallback = null }
            else -> {}
        }
    }

    /**
     * Dispatches a [ParseResult] to the corresponding callback(s).
     */
    fun dispatchIncomingPacket(result: ParseResult?) {
        // Each typed result goes first to its one-shot query callback, if there is one, then to
        // the general callback, and only after that is the one-shot cleared. A null result from
        // the parser matches no branch, falls to the else branch and is dropped.
        when (result) {
            is ParseResult.VersionResult -> {
                versionInfoCallback?.onVersionInfo(result.value)
                callback?.onVersionInfo(result.value)
                versionInfoCallback = null
            }
            is ParseResult.DeviceStatusResult -> {
                deviceStatusCallback?.onDeviceStatus(result.value)
                callback?.onDeviceStatus(result.value)
                deviceStatusCallback = null
            }
            is ParseResult.BatteryLevelResult -> {
                deviceBatteryCallback?.onBatteryLevel(result.value)
                callback?.onBatteryLevel(result.value)
                deviceBatteryCallback = null
            }
            is ParseResult.HeadsetAddressResult -> {
                headsetNameCallback?.onHeadsetName(result.value)
                callback?.onHeadsetName(result.value)
                headsetNameCallback = null
            }
            is ParseResult.ScreenFeaturesResult -> {
                screenResolutionCallback?.onScreenFeatures(result.value)
                callback?.onScreenFeatures(result.value)
                screenResolutionCallback = null
            }
            is ParseResult.ScreenInfoResult -> {
                // Current-wallpaper replies arrive as ScreenInfoResult, so the wallpaper callback
                // and onScreenInfo get the same value.
                wallpaperInfoCallback?.onWallpaperInfo(result.value)
                callback?.onScreenInfo(result.value)
                wallpaperInfoCallback = null
            }
            is ParseResult.SingleFlagResult -> {
                // Single-flag, storage, headset-list, contact, raw-payload and boolean results
                // have no one-shot callback and reach only the general callback.
                callback?.onSingleFlag(result.value)
            }
            is ParseResult.FeatureFlagsResult -> {
                // Language-config queries are answered with a FeatureFlagsResult, which the
                // general callback sees as onFeatureFlags.
                languageConfigCallback?.onLanguageConfig(result.value)
                callback?.onFeatureFlags(result.value)
                languageConfigCallback = null
            }
            is ParseResult.StorageConfigResult -> {
                callback?.onStorageConfig(result.value)
            }
            is ParseResult.CapacityResult -> {
                remainingCapacityCallback?.onRemainingCapacity(result.value)
                callback?.onRemainingCapacity(result.value)
                remainingCapacityCallback = null
            }
            is ParseResult.HeadsetListResult -> {
                callback?.onHeadsetList(result.value)
            }
            is ParseResult.ContactsResult -> {
                callback?.onContacts(result.value)
            }
            is ParseResult.RawPayloadResult -> {
                callback?.onRawPayload(result.value)
            }
            is ParseResult.BoolFlagResult -> {
                callback?.onBoolFlag(result.value)
            }
            is ParseResult.BoolStateResult -> {
                callback?.onBoolState(result.value)
            }
            is ParseResult.StateResult -> {
                // Dispatch to setting callbacks (codes 0xAA01-0xAA08)
                dispatchResponse(result.value)
                // The general callback is told after dispatchResponse, so by the time it sees the
                // state, the matching setting callback has already been invoked and cleared.
                callback?.onState(result.value)
            }
            is ParseResult.ErrorResult -> {
                callback?.onError(result.code, result.message)
            }
            else -> { /* unknown / no-payload — nothing to dispatch */ }
        }
    }

    // -------------------------------------------------------------------------
    // Data transport
    // -------------------------------------------------------------------------

    /**
     * Called when transport data is received.
     * Parses the raw bytes and routes the result to the appropriate callback.
     * @param data raw data from the transport
     * @param uuid characteristic UUID the data arrived on
     */
    fun onDataReceived(data: ByteArray, uuid: UUID) {
        // Main-link data on read/bf04 and on indicate/bf03 is parsed and dispatched the same way.
        // Data on any other UUID, including notifyUuid and the SCO notify UUID, is ignored here.
        when (uuid) {
            // If dataParser is null, the safe call yields null, which dispatchIncomingPacket
            // drops.
            readUuid, bf04Uuid -> dispatchIncomingPacket(dataParser?.parse(data))
            indicateUuid, bf03Uuid -> dispatchIncomingPacket(dataParser?.parse(data))
            else -> {}
        }
    }

    /** Registers an optional callback for the QueryType and sends the query. */
    fun registerQueryCallback(queryType: QueryType, callback: Any? = null) {
        // A callback whose type does not match the query is ignored, and any pending callback
        // stays in place. Null is also ignored here, unlike the typed setters, which clear the
        // callback on null. Query types not listed register nothing.
        when (queryType) {
            QueryType.VERSION_INFO -> if (callback is VersionInfoCallback) versionInfoCallback = callback
            QueryType.DEVICE_STATUS -> if (callback is DeviceStatusCallback) deviceStatusCallback = callback
            QueryType.DEVICE_BATTERY -> if (callback is DeviceBatteryCallback) deviceBatteryCallback = callback
            QueryType.HEADSET_NAME_ADDRESS -> if (callback is HeadsetNameCallback) headsetNameCallback = callback
            QueryType.CURRENT_WALLPAPER_INFO -> if (callback is WallpaperInfoCallback) wallpaperInfoCallback = callback
            QueryType.LANGUAGE_CONFIG -> if (callback is LanguageConfigCallback) languageConfigCallback = callback
            QueryType.DEVICE_REMAINING_CAPACITY -> if (callback is RemainingCapacityCallback) remainingCapacityCallback = callback
            QueryType.SCREEN_RESOLUTION_FEATURES -> if (callback is ScreenResolutionCallback) screenResolutionCallback = callback
            else -> {}
        }
        // The query is sent in every case, whether or not a callback was registered.
        sendToDevice(ScreenFeatures.buildQuery(queryType))
    }

    /**
     * Each write is flushed at once, so the file holds every frame written so far. I/O errors are
     * logged and swallowed, so the caller's sending carries on even if the file cannot be written.
     */
    fun writeAudioToFile(data: ByteArray) {
        try {
            audioOutputStream?.write(data)
            audioOutputStream?.flush()
        } catch (e: Exception) {
            AppRuntime.log("saveAudioToFile error: ${e.message}")
        }
    }

    /**
     * Sends over the main link through sdkDataCallback to AppRuntime.currentDevice, addressed with
     * serviceUuid and notifyUuid.
     */
    fun sendToDevice(data: ByteArray?) {
        // Null or empty packets, for example when a builder returns nothing, are logged and never
        // sent.
        if (data == null || data.isEmpty()) {
            AppRuntime.log("screenCase SendDataToDevice 私有协议：data为空，不发送！")
            return
        }
        AppRuntime.log("screenCase SendDataToDevice 私有协议发送给设备：" + toHexString(data))
        AppRuntime.log("screenCase SendDataToDevice 私有协议发送给设备：" + sdkDataCallback + " " + AppRuntime.currentDevice)

        // With no transport registered, the safe call skips the send after the log lines above
        // have already run.
        sdkDataCallback?.send(
            AppRuntime.currentDevice,
            data,
            serviceUuid,
            notifyUuid
        )
    }

    /**
     * Sends over the SCO link through ScoDeviceManager, using the SCO service and write UUIDs from
     * AppRuntime. It applies the same null-or-empty guard as sendToDevice.
     */
    fun sendToScoDevice(data: ByteArray?) {
        if (data == null || data.isEmpty()) {
            AppRuntime.log("screenCase SendDataToScoDevice 私有协议：data为空，不发送！")
            return
        }
        AppRuntime.log("screenCase SendDataToScoDevice 私有协议发送给设备：" + toHexString(data))
        ScoDeviceManager.scoSdkCallback?.send(
            AppRuntime.currentDevice!!,
            data,
            AppRuntime.scoServiceUuid,
            AppRuntime.scoWriteUuid
        )
    }

    // -------------------------------------------------------------------------
    // Send — AI / audio (SCO channel)
    // -------------------------------------------------------------------------

    /**
     * Send the current function state and display text to the device.
     */
    fun sendCurrentFunction(
        function: CurrentFunction,
        textSource: TextSource,
        i: Int,
        screen_w: Int,
        screen_h: Int,
        zoomC: Int,
        currentIndex: Int,
        func_num: Int,
        progressFormat: Int,
        progress: Boolean,
        progress1: Int,
        progress2: Int,
        wifiStatus: Boolean,
        battery: Int,
        text: String
    ) {
        // Every argument is passed unchanged to ScreenFeatures.buildCurrentFunction, which decides
        // the packet layout. The packet goes over the SCO link, and no reply callback is
        // registered.
        sendToScoDevice(
            ScreenFeatures.buildCurrentFunction(
                function, textSource, i, screen_w, screen_h, zoomC,
                 currentIndex, func_num, progressFormat, progress, progress1, progress2, wifiStatus, battery, text
            )
        )
    }

    /** Notify device of AI dialog state and emotion. */
    fun sendAiDialogState(state: AIDialogState, emotion: AIEmotion) {
        sendToScoDevice(ScreenFeatures.buildAiDialog(state, emotion))
    }

    /** Send AI function type and state. */
    fun sendAiFunctionState(functionType: AIFunctionType, state: AIFunctionState) {
        sendToScoDevice(ScreenFeatures.buildAiFunction(functionType, state))
    }

    /** Send AI audio control and codec type. */
    fun sendAudioControl(control: AIAudioControl, codecType: AIAudioCodecType) {
        sendToScoDevice(ScreenFeatures.buildAudioControl(control, codecType))
    }

    /** Send audio data to the device; also saved to file while recording. */
    fun sendAudioFrame(audioData: ByteArray) {
        // The raw audioData, not the built packet, is written to the file. It is written before
        // the packet is built and sent.
        if (recording) {
            writeAudioToFile(audioData)
        }
        sendToScoDevice(ScreenFeatures.buildAudioData(audioData))
    }

    /** Send a text string for the given function index. */
    fun sendStringData(functionIndex: Int, text: String) {
        sendToScoDevice(ScreenFeatures.buildStringData(functionIndex, text))
    }

    // -------------------------------------------------------------------------
    // Send — settings
    // -------------------------------------------------------------------------

    /** Send an integer setting. */
    fun setIntSettingCallback(selectionIndex: Int, callback: IntSettingCallback? = null) {
        // Like the other setting methods, the callback is stored before sending. dispatchResponse
        // answers it when a state with code 0xAA03 arrives.
        this.intSettingCallback = callback
        sendToDevice(ScreenFeatures.buildIntSetting(selectionIndex))
    }

    /** Set wallpaper mode and parameters. */
    fun sendWallpaperMode(
        mode: WallpaperMode,
        modeContent1: Int,
        dialMode: DialMode,
        modeContent2: Int,
        modeContent3: Int
    ) {
        // Wallpaper, contact, weather and file-transfer sends register no one-shot callback, so
        // any result they lead to can reach only the general callback.
        sendToDevice(ScreenFeatures.buildWallpaperMode(mode, modeContent1, dialMode, modeContent2, modeContent3))
    }

    /** Send wallpaper name. */
    fun sendWallpaperName(wallpaperName: String) {
        sendToDevice(ScreenFeatures.buildWallpaperName(wallpaperName))
    }

    /** Send contact list. */
    fun sendContacts(count: Int, contacts: List<Pair<String, String>>) {
        sendToDevice(ScreenFeatures.buildContacts(count, contacts))
    }

    /** Send color setting. */
    fun sendColorSetting(colorType: Byte, colorR: Int, colorG: Int, colorB: Int, color2_R: Int, color2_G: Int, color2_B: Int, color2_A: Int, callback: ColorSettingCallback? = null) {
        // Stored for the 0xAA01 state reply. Both colour groups are passed unchanged to the
        // builder.
        this.colorSettingCallback = callback
        sendToDevice(ScreenFeatures.buildColorSetting(colorType, colorR, colorG, colorB, color2_R, color2_G, color2_B, color2_A))
    }

    /** Send index setting. */
    fun setIndexSettingCallback(selectionIndex: Int, callback: IndexSettingCallback? = null) {
        this.indexSettingCallback = callback
        sendToDevice(ScreenFeatures.buildIndexSetting(selectionIndex))
    }

    /** Set noise mode. */
    fun setNoiseModeCallback(mode: NoiseMode, callback: NoiseModeCallback? = null) {
        this.noiseModeCallback = callback
        sendToDevice(ScreenFeatures.buildNoiseMode(mode))
    }

    /** Set EQ mode. */
    fun setEqModeCallback(mode: EqMode, callback: EqModeCallback? = null) {
        this.eqModeCallback = callback
        sendToDevice(ScreenFeatures.buildEqMode(mode))
    }

    /** Send find-headset mode. */
    fun setFindHeadsetCallback(mode: FindHeadsetMode, callback: FindHeadsetCallback? = null) {
        this.findHeadsetCallback = callback
        sendToDevice(ScreenFeatures.buildFindHeadset(mode))
    }

    /** Set device language. */
    fun setLanguageCallback(language: DeviceLanguage, callback: LanguageCallback? = null) {
        this.languageCallback = callback
        sendToDevice(ScreenFeatures.buildLanguage(language))
    }

    // -------------------------------------------------------------------------
    // Send — weather
    // -------------------------------------------------------------------------

    /** Send weather info. */
    fun sendWeather(
        currentTemp: Int,
        lowestTemp: Int,
        highestTemp: Int,
        weatherType: WeatherType,
        hourlyTemperatures: List<Int>,
        currentIndex: Int,
        maxIndex: Int,
        pm25: Int,
        year: Int,
        windDirection: WindDirection,
        windSpeedLevel: Int,
        daysUntilActivity: Int,
        cityName: String? = null
    ) {
        sendToDevice(
            ScreenFeatures.buildWeather(
                currentTemp, lowestTemp, highestTemp, weatherType, hourlyTemperatures,
                currentIndex, maxIndex, pm25, year, windDirection, windSpeedLevel, daysUntilActivity, cityName
            )
        )
    }

    // -------------------------------------------------------------------------
    // Send — file transfer
    // -------------------------------------------------------------------------

    /** Notify device of an upcoming file transfer. */
    fun sendFileTransferType(type: FileTransferType) {
        sendToDevice(ScreenFeatures.buildFileTransfer(type))
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Start recording audio data.
     * @param dir optional custom directory; defaults to Downloads
     * @return file path of the new audio file
     */
    fun startAudioRecording(dir: File? = null): String? {
        // Returns null without opening a file unless recording is already true.
        if (!recording) return null
        // The stopAudioRecording call inside closes any stream left from an earlier start before a
        // new one is opened.
        try {
            // Stop any existing recording session first
            stopAudioRecording()

            // Without a dir argument, the file goes into a WelmeDexAudio folder under the public
            // Downloads directory. If that folder cannot be created, opening the stream throws and
            // the method returns null.
            val audioDir = dir ?: File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "WelmeDexAudio"
            )
            if (!audioDir.exists()) audioDir.mkdirs()
            audioDirectory = audioDir

            // The pattern yields eight date digits, an underscore and six time digits, so the file
            // is named welmedex_audio_ followed by that stamp and .opus. Two starts within the same
            // second reuse the same name.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(Date())
            val file = File(audioDir, "welmedex_audio_$timestamp.opus")
            audioFilePath = file.absolutePath

            // FileOutputStream truncates an existing file of the same name. audioFilePath has
            // already been updated, even if this constructor throws.
            audioOutputStream = FileOutputStream(file)
            AppRuntime.log("startAudioRecording: $audioFilePath")
            return audioFilePath
        } catch (e: Exception) {
            AppRuntime.log("startAudioRecording error: ${e.message}")
            return null
        }
    }

    /**
     * Stop recording audio data and close the output stream.
     */
    fun stopAudioRecording() {
        // Returns at once when no stream is open; it closes an open stream whatever recording
        // holds, so a caller may clear recording before stopping.
        if (audioOutputStream == null) return
        try {
            audioOutputStream?.close()
            AppRuntime.log("stopAudioRecording: $audioFilePath")
        } catch (e: Exception) {
            AppRuntime.log("stopAudioRecording error: ${e.message}")
        } finally {
            // The field is cleared even when close throws, so later writeAudioToFile calls do
            // nothing.
            audioOutputStream = null
        }
    }

    /**
     * Registers the general listener. The parameter is non-null, so this call can replace the
     * listener but cannot remove it.
     */
    fun setCallback(callback: ScreenCaseCallback) {
        this.callback = callback
    }

    /**
     * Installs the transport that sendToDevice uses. Until this is called, main-link sends are
     * dropped.
     */
    fun setReceivedSdkDataCallBack(receivedSdkDataCallBack: SdkDataCallback) {
        sdkDataCallback = receivedSdkDataCallBack
    }

    fun toHexString(data: ByteArray): String {
        // Formats each byte as two uppercase hex digits treated as unsigned and joins them with
        // spaces. For example, bytes 0x01 and 0xAB give "01 AB".
        return data.joinToString(" ") { "%02X".format(it) }
    }
}
