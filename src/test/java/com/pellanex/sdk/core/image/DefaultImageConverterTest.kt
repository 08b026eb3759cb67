/*
 * Checks DefaultImageConverter on a real PNG in a temporary folder. A 16 by 12 red image is scaled
 * to the 4 by 3 target and written as a little-endian file: a width and height header, then RGB565
 * pixels. A missing input is reported through onFailure. The callback records each outcome as a
 * string, so one list shows both the kind and the order of calls.
 */
package com.pellanex.sdk.core.image

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DefaultImageConverterTest {
    @get:Rule
    val dir = TemporaryFolder()

    private val results = mutableListOf<String>()
    private val callback = object : ImageConvertCallback {
        override fun onSuccess(imageId: String, outputPath: String) { results.add("ok $imageId $outputPath") }
        override fun onFailure(imageId: String, errorCode: Int, errorMessage: String) { results.add("fail $imageId $errorCode") }
    }
    /**
     * Target size shared by both tests; the expected file length and header values come from it.
     */
    private val config = ImageConvertConfig().apply { targetWidth = 4; targetHeight = 3 }

    @Test
    fun imageIsScaledToTheTargetSizeAndWrittenAsRgb565WithItsHeader() {
        val input = File(dir.root, "in.png")
        val image = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB)
        // Every pixel is pure red, so any scaling method gives the same colour in the output.
        for (x in 0 until 16) for (y in 0 until 12) image.setRGB(x, y, 0xFF0000)
        ImageIO.write(image, "png", input)
        val output = File(dir.root, "out.bin")

        DefaultImageConverter().convert("img1", input.path, output.path, config, callback)

        assertEquals(listOf("ok img1 ${output.path}"), results)
        val bytes = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 4 header bytes for two shorts, plus 4 * 3 pixels of 2 bytes each: 28 bytes in all.
        assertEquals(4 + 4 * 3 * 2, bytes.limit())
        assertEquals(4, bytes.short.toInt())
        assertEquals(3, bytes.short.toInt())
        // For the first pixel, red 0xFF keeps its top five bits as 11111 in bits 15 to 11, and
        // green and blue are zero, giving 0xF800; masking with 0xFFFF drops the sign that the
        // short carries.
        assertEquals(0xF800, bytes.short.toInt() and 0xFFFF)
    }

    @Test
    fun missingInputFileReportsConversionFailure() {
        DefaultImageConverter().convert("img2", File(dir.root, "none.png").path, File(dir.root, "o").path, config, callback)
        // The failure comes with code 2001, and onSuccess is not called.
        assertEquals(listOf("fail img2 2001"), results)
    }
}
