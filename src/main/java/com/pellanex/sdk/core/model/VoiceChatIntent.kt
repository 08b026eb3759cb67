/*
 * An intent the cloud recognised in a voice chat dialog: its name and its slot values.
 */
package com.pellanex.sdk.core.model

data class VoiceChatIntent(val intent: String?, val slots: Map<String, String>?)
