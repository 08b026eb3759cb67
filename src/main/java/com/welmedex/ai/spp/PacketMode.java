/*
 * Declares three packet modes as bare constants with no fields. getEntries returns the entry list
 * built once from values() when the class loads.
 */
package com.welmedex.ai.spp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import vr.k_2;

public enum PacketMode {
	LENGTH_HEADER,

	DELIMITER,

	RAW;

	private static final EnumEntries<PacketMode> $ENTRIES = EnumEntriesKt.enumEntries(values());


	@k_2
	public static EnumEntries<PacketMode> getEntries() {
		return $ENTRIES;
	}
}
