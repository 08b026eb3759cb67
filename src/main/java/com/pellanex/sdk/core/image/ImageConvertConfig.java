/*
 * Size in pixels that a converter scales the image to before writing it.
 */
package com.pellanex.sdk.core.image;

public class ImageConvertConfig {
    public int targetWidth;
    public int targetHeight;
}
