/*
 * Outcome of one image conversion, keyed by the caller's image id: the written file's path, or an
 * error code with a message.
 */
package com.pellanex.sdk.core.image;

public interface ImageConvertCallback {
    void onSuccess(String imageId, String outputPath);

    void onFailure(String imageId, int errorCode, String errorMessage);
}
