/*
 * Reports the id of a created file task, or the error code and message of the step that failed.
 */
package com.pellanex.sdk.api

interface IFileTaskCreatedCallback {

    fun onTaskCreated(taskId: String)

    fun onError(code: Int, msg: String)
}
