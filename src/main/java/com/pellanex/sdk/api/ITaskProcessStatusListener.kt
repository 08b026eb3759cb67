/*
 * Reports the state of a polled file task by task id: still processing (with the service's code),
 * finished with its result, or failed with a message.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.core.model.FileTaskResult

interface ITaskProcessStatusListener {

    fun onProcessing(taskId: String, code: Int)

    fun onSuccess(taskId: String, result: FileTaskResult)

    fun onFailure(taskId: String, error: String)
}
