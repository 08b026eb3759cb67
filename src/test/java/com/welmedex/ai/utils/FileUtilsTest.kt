/*
 * Checks FileUtils on a temporary tree. deleteNonMatchingFiles returns false when given no
 * extensions; given ".opus", it keeps a.OPUS, so the match ignores case, and the top-level sub
 * directory stays. deleteDirectory removes the tree and returns false once it is gone.
 */
package com.welmedex.ai.utils

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileUtilsTest {

    @Test
    fun keepsAllowedExtensionsThenDeletesTheTree() {
        val dir = Files.createTempDirectory("fu").toFile()
        File(dir, "sub").mkdir()
        File(dir, "a.OPUS").writeText("a")
        File(dir, "sub/b.txt").writeText("b")
        assertFalse(FileUtils.deleteNonMatchingFiles(dir.path))
        assertTrue(FileUtils.deleteNonMatchingFiles(dir.path, ".opus"))
        assertEquals(listOf("a.OPUS", "sub"), dir.list()!!.sorted())
        assertTrue(FileUtils.deleteDirectory(dir.path))
        assertFalse(dir.exists())
        assertFalse(FileUtils.deleteDirectory(dir.path))
    }
}
