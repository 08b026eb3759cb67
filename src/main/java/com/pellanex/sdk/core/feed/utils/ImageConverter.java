/*
 * Turns an image file into the raw RGB565 file the device screen shows. Output layout, all
 * little-endian: width (u16), height (u16), then width * height pixels as u16 RGB565
 * (rrrrrggg gggbbbbb), row by row from the top left. The image is scaled to exactly width x height.
 */
package com.pellanex.sdk.core.feed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageConverter {
    private ImageConverter() {
    }

    public static void convertRgb565WithHeader(String inputPath, String outputPath, int width, int height)
            throws IOException {
        if (!new File(inputPath).isFile()) {
            throw new FileNotFoundException(inputPath);
        }
        Bitmap source = BitmapFactory.decodeFile(inputPath);
        if (source == null) {
            throw new IOException("cannot decode " + inputPath);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            writeU16(out, width);
            writeU16(out, height);
            for (int argb : pixels) {
                writeU16(out, ((argb >> 8) & 0xF800) | ((argb >> 5) & 0x07E0) | ((argb >> 3) & 0x001F));
            }
        }
    }

    private static void writeU16(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
