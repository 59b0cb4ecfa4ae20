/*
 * Wraps kotlinx-io's SystemFileSystem and the current process for file checks, text reading and
 * writing, the process id, environment lookups and the cache directory. Type and existence checks
 * return false rather than throwing when a path is missing.
 */
package com.zendeno.integrations

import io.ktor.utils.io.core.writeText
import io.ktor.utils.io.readText
import io.matthewnelson.kmp.process.Process
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun isRegularFile(path: Path): Boolean {
    return SystemFileSystem.metadataOrNull(path)?.isRegularFile == true
}

fun isDirectory(path: Path): Boolean {
    return SystemFileSystem.metadataOrNull(path)?.isDirectory == true
}

fun createDirectories(path: Path) {
    SystemFileSystem.createDirectories(path)
}

fun exists(path: Path): Boolean {
    return SystemFileSystem.exists(path)
}

fun deleteFile(path: Path) {
    // Passing false means a missing file is not an error.
    SystemFileSystem.delete(path, false)
}

fun readText(path: Path): String {
    return SystemFileSystem.source(path).buffered().readText()
}

fun readLines(path: Path): List<String> {
    // Splits on \n, \r\n or \r, so text ending in a newline yields a trailing empty string.
    return readText(path).lines()
}

fun resolvePath(path: Path): Path {
    return SystemFileSystem.resolve(path)
}

fun writeText(path: Path, text: String) {
    // The sink replaces any existing contents; use closes it even when writing throws.
    SystemFileSystem.sink(path).buffered().use { writer ->
        writer.writeText(text)
        writer.flush()
        writer.close()
    }
}

val currentPid: Int
    get() = Process.Current.pid()

fun getEnvironmentVariable(name: String): String? {
    return Process.Current.environment()[name]
}

val cacheDirectory: Path
    get() {
        // When the chosen variable is unset, base falls back to ".", so the cache goes under a
        // relative "zendeno" directory.
        val base = when {
            Diagnostics.isWindows() -> getEnvironmentVariable("LOCALAPPDATA")
            // For example, HOME "/Users/x" gives "/Users/x/Library/Caches/zendeno".
            Diagnostics.isMacOs() -> getEnvironmentVariable("HOME")?.let { Path(it, "Library/Caches").toString() }
            else -> {
                // Only reached off Windows, so this yields ".".
                if (Diagnostics.isWindows()) getEnvironmentVariable("XDG_CACHE_HOME ") else "."
            }
        } ?: "."

        // For example, LOCALAPPDATA "C:\Users\x\AppData\Local" gives a "zendeno" folder inside it.
        return Path(base, "zendeno")
    }
