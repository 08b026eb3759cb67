/*
 * Enumerates chat-session events. Each carries a fixed numeric code and a Chinese description,
 * read through getValue and getDescription, and getEntries returns the entry list built once from
 * values().
 */
package com.welmedex.ai.cmd.event;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum WelmeDexChatEvent {

	/**
	 * Codes are consecutive from 10 to 19 in declaration order, so each value equals 10 plus the
	 * constant's ordinal.
	 */
	IDLE(10, "空闲中"),
	DIALOG_BEGIN(11, "开始对话(单轮对话不产生该事件)"),
	DIALOG_END(12, "结束对话(单轮对话不产生该事件)"),
	START_WITH_DIALOG_ID(13, "开始新一轮对话"),
	RECORDING(14, "录音中"),
	RECORD_TIMEOUT(15, "录音超时"),
	RSP_WAITING(16, "RSP等待中"),
	RSP_TIMEOUT(17, "RSP超时"),
	PLAYING(18, "正在播放声音"),
	PLAY_END(19, "结束播放声音");

	private static final EnumEntries<WelmeDexChatEvent> $ENTRIES = EnumEntriesKt.enumEntries(values());
	private final int value;
	@NotNull
	private final String description;

	WelmeDexChatEvent(int value, String description) {
		this.value = value;
		this.description = description;
	}

	@NotNull
	public static EnumEntries<WelmeDexChatEvent> getEntries() {
		return $ENTRIES;
	}

	@NotNull
	public final String getDescription() {
		return this.description;
	}

	public final int getValue() {
		return this.value;
	}
}
