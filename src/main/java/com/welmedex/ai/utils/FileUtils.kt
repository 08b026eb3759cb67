/*
 * Deletes files and directory trees from disk, stopping at the first file that cannot be removed.
 * deleteDirectory checks that the path is an existing directory before handing it to
 * deleteRecursively, which removes children depth-first and then the directory itself.
 * deleteNonMatchingFiles walks a tree and deletes only the regular files whose extension is not
 * allowed, so directories are left in place.
 */
package com.welmedex.ai.utils

import java.io.File

object FileUtils {
    fun deleteRecursively(file: File): Boolean {
        if (file.isFile) return file.delete()
        if (file.isDirectory) {
            // A null listing (unreadable directory or I/O error) counts as failure, so the
            // directory is kept.
            val children = file.listFiles() ?: return false
            // The first failing child aborts at once, so siblings already removed stay deleted and
            // the parent remains.
            children.forEach { child ->
                if (!deleteRecursively(child)) return false
            }
        }
        return file.delete()
    }

    fun deleteDirectory(dir: String): Boolean {
        val directory = File(dir)
        return if (directory.exists() && directory.isDirectory) {
            deleteRecursively(directory)
        } else {
            false
        }
    }

    fun deleteNonMatchingFiles(directoryPath: String, vararg allowedExtensions: String): Boolean {
        return try {
            val directory = File(directoryPath)

            if (!directory.exists() || !directory.isDirectory) {
                return false
            }

            if (allowedExtensions.isEmpty()) {
                return false
            }

            val files = directory.walk()
                .filter { it.isFile }
                .filterNot { file ->
                    allowedExtensions.any { ext ->
                        file.extension.equals(ext.trimStart('.'), ignoreCase = true)
                    }
                }

            for (file in files) {
                if (!file.delete()) {
                    println("文件删除失败: ${file.name}")
                    return false
                }
            }

            true
        } catch (e: Exception) {
            false
        }
    }
}
