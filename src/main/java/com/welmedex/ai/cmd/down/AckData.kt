/*
 * Values that AckDataParser decodes from the device's acknowledgement frames, one type per body
 * layout; AckError carries the command id of a frame that could not be read.
 */
package com.welmedex.ai.cmd.down

/**
 * Sealed, so a when over the AckData that SppDataListener.onAck receives must cover every case or
 * have an else branch.
 */
sealed class AckData {
    data class AckError(val commandId: Int, val message: String) : AckData()
    data class DeviceInfoAck(val type: DownstreamCommand.DeviceInfoType, val value: String) : AckData()
    data class BatteryLevelAck(val left: Int, val right: Int, val case: Int) : AckData()
    data class EqModeAck(val mode: DownstreamCommand.EqMode) : AckData()
    /**
     * Not a data class, so two acks with the same bytes are not equal; compare their data with
     * contentEquals.
     */
    class CustomEqDataAck(val data: ByteArray) : AckData()
    data class NoiseModeAck(val mode: DownstreamCommand.NoiseMode) : AckData()
    data class CustomButtonAck(val value: String) : AckData()
    data class PairingModeAck(val mode: Int) : AckData()
    data class VadModeAck(val mode: DownstreamCommand.VadMode) : AckData()
    /**
     * Each case from here on holds one raw byte with no decoding, and the cases differ only in
     * their class, so a when must match the type to tell them apart.
     */
    data class AckStatus(val value: Byte) : AckData()
    data class AckByteValue(val value: Byte) : AckData()
    data class AckTypeValue(val value: Byte) : AckData()
    data class AckFlag(val value: Byte) : AckData()
    data class AckCode(val value: Byte) : AckData()
    data class AckMode(val value: Byte) : AckData()
    data class AckToggle(val value: Byte) : AckData()
    data class AckLevel(val value: Byte) : AckData()
    data class AckPower(val value: Byte) : AckData()
    data class AckVolume(val value: Byte) : AckData()
    data class AckSensor(val value: Byte) : AckData()
}
