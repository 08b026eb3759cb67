/*
 * File tasks on the cloud service: speech recognition of an audio file or a summary of a text,
 * then polling of their results by task id.
 */
package com.pellanex.sdk.api

import com.pellanex.sdk.req.LanguageType
import java.io.File

interface IFileProcessingManager {

    fun createFileAsrTask(
        file: File,
        language: LanguageType?,
        summary: Boolean,
        speakerSplit: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        iFileTaskCreatedCallback: IFileTaskCreatedCallback,
    )

    fun createTextSummaryTask(text: String, language: LanguageType?, fileTaskCreatedCallback: IFileTaskCreatedCallback)

    fun addQueryTaskId(taskId: String)

    fun cancelQueryTaskId(taskId: String)

    fun removeAllQueryTask()

    fun setTaskProcessStatusListener(listener: ITaskProcessStatusListener)
}
