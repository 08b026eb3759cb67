/*
 * Declares three packet modes as bare constants with no fields. getEntries returns the entry list
 * built once from values() when the class loads.
 */
package com.welmedex.ai.spp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum PacketMode {
	LENGTH_HEADER,

	DELIMITER,

	RAW;

	private static final EnumEntries<PacketMode> $ENTRIES = EnumEntriesKt.enumEntries(values());


	@NotNull
	public static EnumEntries<PacketMode> getEntries() {
		return $ENTRIES;
	}
}
