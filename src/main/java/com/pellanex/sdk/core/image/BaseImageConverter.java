/*
 * Base of the image converters: subclasses implement convert and call checkParameters first. The
 * check reports a missing id or path through the callback with code 2000 and returns false; with
 * no callback there is no one to tell, so it only returns false.
 */
package com.pellanex.sdk.core.image;

import android.text.TextUtils;

public abstract class BaseImageConverter {
    public abstract void convert(String imageId, String fromPath, String toPath, ImageConvertConfig convertConfig,
                                 ImageConvertCallback callback);

    protected boolean checkParameters(String imageId, String fromPath, String toPath, ImageConvertCallback callback) {
        if (callback == null) {
            return false;
        }
        if (TextUtils.isEmpty(imageId) || TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)) {
            callback.onFailure(imageId, 2000, "参数错误");
            return false;
        }
        return true;
    }
}
