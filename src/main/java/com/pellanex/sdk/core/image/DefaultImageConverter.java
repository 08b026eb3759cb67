/*
 * Converts an image file to an RGB565 file with a header at the configured target size and reports
 * the outcome through the callback. Parameter checks inherited from the base class run first. An
 * exception raised while converting becomes a failure callback with code 2001 and the exception
 * message.
 */
package com.pellanex.sdk.core.image;

import bm.Logger;

import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.core.feed.utils.ImageConverter;

import java.io.IOException;

/**
 * 默认图片转换器
 *
 */
public class DefaultImageConverter extends BaseImageConverter {
    private static final String TAG = "DefaultImageConverter";

    private void convertToRgb565(String inputPath, String outputPath, ImageConvertConfig imageConvertConfig) throws IOException {
        // Reads targetWidth and targetHeight straight from the config, so a null convertConfig
        // throws here and convert turns that into error 2001.
        ImageConverter.convertRgb565WithHeader(inputPath, outputPath, imageConvertConfig.targetWidth,
                imageConvertConfig.targetHeight);
    }

    @Override
    public void convert(String imageId, String fromPath, String toPath, ImageConvertConfig convertConfig, ImageConvertCallback callback) {
        DebugLogger.log(new StringBuilder("convert image: ").append(imageId).append(", from ").append(fromPath)
                .append(" to "), toPath, TAG);
        // Returns without converting when checkParameters rejects the inputs; any callback on that
        // path is left to checkParameters.
        if (!checkParameters(imageId, fromPath, toPath, callback)) {
            return;
        }

        try {
            convertToRgb565(fromPath, toPath, convertConfig);
            // onSuccess runs inside the try, so an exception thrown by the callback itself is
            // caught and reported again through onFailure.
            callback.onSuccess(imageId, toPath);
        } catch (Exception e) {
            Logger.info(TAG, "convert failed.");
            callback.onFailure(imageId, 2001, "转换失败: " + e.getMessage());
        }

    }
}
