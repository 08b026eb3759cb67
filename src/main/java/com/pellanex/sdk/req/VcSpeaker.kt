/*
 * A voice the spoken replies of voice chat can use: the cloud's speaker id and its display name.
 */
package com.pellanex.sdk.req

data class VcSpeaker(val speakerId: String, val name: String?)
