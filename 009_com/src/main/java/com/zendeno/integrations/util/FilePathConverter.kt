package com.zendeno.integrations.util

import com.zendeno.integrations.data.FilePath
import java.io.File

object FilePathConverter {
    /** Converts an array of File paths to an array of FilePath objects. */
    @JvmStatic
    fun toFilePaths(files: Array<File>?): Array<FilePath> {
        // A null array gives an empty result instead of failing.
        if (files == null) return emptyArray()

        return files.map { file -> FilePath(file.path) }.toTypedArray()
    }

    /** Converts an array of FilePath objects to a mutable list of path strings. */
    @JvmStatic
    fun toPathStrings(filePaths: Array<FilePath>?): MutableList<String> {
        // A null input gives a new empty list, so callers can always add to the result.
        return filePaths?.map { filePath -> filePath.path }?.toMutableList() ?: mutableListOf()
    }
}
