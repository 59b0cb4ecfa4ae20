/*
 * Reads a version from the key=value "release" file beside a given directory and exposes the
 * major, minor and patch numbers along with all properties read. All work happens once in the
 * constructor. Anything missing or unparsable falls back to 0.
 */
package com.zendeno.integrations.dispatch

import com.zendeno.integrations.listener.IntegrationSettings
import java.io.File

class ZendeNoVersion(zendenoExecutable: String?) {

    val major: Int
    val minor: Int
    val patch: Int

    /**
     * Anything below 9.9 is legacy: 9.8 and 8.12 are legacy, while 9.9 and 10.0 are not. An unread
     * version (0.0.0) is legacy too.
     */
    val isLegacyVersion: Boolean
        get() = major == 9 && minor < 9 || major < 9

    val properties: Map<String, String>

    init {
        val map = HashMap<String, String>()
        var rootDir: File?
        try {
            if (zendenoExecutable != null) {
                rootDir = File(IntegrationSettings.Companion.normalizePath(zendenoExecutable))
                // Only a directory path is accepted, and the release file is looked for in its
                // parent, not inside it.
                if (rootDir.isDirectory) {
                    var installDir = rootDir.getParentFile()
                    if (installDir != null && installDir.isDirectory()) {
                        val releaseFile = File(rootDir.getParentFile(), "release")
                        if (releaseFile.isFile()) {
                            releaseFile.bufferedReader().forEachLine { line ->
                                val pos = line.indexOf("=")
                                // Splits at the first '=', so "a=b=c" gives key "a" and value
                                // "b=c". Lines without '=' are skipped, and a repeated key keeps
                                // its last value.
                                if (pos > -1) {
                                    map.put(line.substring(0, pos), line.substring(pos + 1))
                                }
                            }
                        }
                    }
                }
            }
        } catch (ignored: Throwable) {
            // Any failure keeps the properties read before it.
            ignored.printStackTrace()
        }
        properties = map
        val versionString = properties.get(VERSION_KEY)?.trim()
        // "9.9_2" yields 9, 9, 2.
        val components = versionString?.split(".", "_")
        val majorStr: String? = components?.getOrNull(0)
        val minorStr: String? = components?.getOrNull(1)
        val patchStr: String? = components?.getOrNull(2)
        major = majorStr?.let { NumberParser.parseIntOrNull(it) } ?: 0
        minor = minorStr?.let { NumberParser.parseIntOrNull(it) } ?: 0
        patch = patchStr?.let { NumberParser.parseIntOrNull(it) } ?: 0
    }

    /**
     * Maps a launcher path to its install root: "/opt/z/bin/run" gives "/opt/z", and
     * "/z/Contents/macos/run" skips macos to give "/z".
     */
    private fun resolveInstallDir(s: String?): File? {
        if (s == null) {
            return null
        }

        val candidate = File(s)

        val parent = candidate.getParentFile()
        val installDir: File?
        if (parent != null) {
            installDir = if (parent.getName() == "macos")
                parent.getParentFile()
            else
                parent
        } else {
            installDir = null
        }

        return installDir?.getParentFile()
    }

    companion object {
        private const val RELEASE_FILE_NAME = "release"
        private const val VERSION_KEY = "zendenoVersion"
    }
}
