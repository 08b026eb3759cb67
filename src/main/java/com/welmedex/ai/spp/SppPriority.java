/*
 * Declares three message priorities, LOW, NORMAL and HIGH in that ordinal order. They are exposed
 * through an entry list built once from values().
 */
package com.welmedex.ai.spp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * 发送消息的优先级
 */
public enum SppPriority {
	LOW,
	NORMAL,
	HIGH;

	private static final EnumEntries<SppPriority> $ENTRIES = EnumEntriesKt.enumEntries(values());

	@NotNull
	public static EnumEntries<SppPriority> getEntries() {
		return $ENTRIES;
	}
}
