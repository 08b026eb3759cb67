/*
 * Declares seven connection states, each documented inline, as bare constants with no fields.
 * getEntries returns a list built once from values() when the class loads, in declaration order
 * from IDLE to ERROR.
 */
package com.welmedex.ai.spp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SppConnectionState {
	/**
	 * 空闲状态
	 */
	IDLE,

	/**
	 * 正在连接到远端设备
	 */
	CONNECTING,

	/**
	 * 已成功连接
	 */
	CONNECTED,

	/**
	 * 正在尝试重连
	 */
	RECONNECTING,

	/**
	 * 正在断开连接
	 */
	DISCONNECTING,

	/**
	 * 已断开连接
	 */
	DISCONNECTED,

	/**
	 * 异常状态
	 */
	ERROR;

	private static final EnumEntries<SppConnectionState> $ENTRIES = EnumEntriesKt.enumEntries(values());

	@NotNull
	public static EnumEntries<SppConnectionState> getEntries() {
		return $ENTRIES;
	}
}
