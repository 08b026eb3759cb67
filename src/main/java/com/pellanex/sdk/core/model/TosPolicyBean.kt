/*
 * An upload policy for the object store: the host to post to, the key prefix (path) and the signed
 * form fields that authorise the upload.
 */
package com.pellanex.sdk.core.model

data class TosPolicyBean(
    val host: String,
    val path: String,
    val policy: String,
    val algorithm: String,
    val credential: String,
    val date: String,
    val signature: String,
)
