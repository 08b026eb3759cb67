/*
 * Two-state byte code for device connection.
 */
package com.welmedex.ai.casecmd

/**
 * 设备连接状态
 */
enum class DeviceConnectState(val value: Byte) {
    DISCONNECTED(0x00),
    CONNECTED(0x01);

    companion object {
        /**
         * Any byte other than 0x01 decodes as DISCONNECTED.
         */
        fun fromValue(value: Byte) = entries.firstOrNull { it.value == value } ?: DISCONNECTED
    }
}
