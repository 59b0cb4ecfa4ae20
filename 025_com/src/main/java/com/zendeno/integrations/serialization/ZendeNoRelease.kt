/*
 * Reads key=value lines from a file named release in the parent of the given path, then parses the
 * zendenoVersion entry into major, minor and patch. A null path, an absent file or any error
 * leaves properties empty and all three numbers at 0; errors are printed.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.agentpath.PathNormalizer
import java.io.File

/** Resolves ZendeNo version info from the `release` file next to the given path. */
class ZendeNoRelease(zendenoExecutable: String?) {

    val properties: Map<String, String>
    val major: Int
    val minor: Int
    val patch: Int

    init {
        val map = HashMap<String, String>()
        try {
            if (zendenoExecutable != null) {
                val exe = File(PathNormalizer.normalize(zendenoExecutable))
                // This only goes ahead when the normalized path is a directory, so a regular-file
                // path yields no properties.
                if (exe.isDirectory) {
                    val binDir = exe.parentFile
                    if (binDir != null && binDir.isDirectory) {
                        val releaseFile = File(exe.parentFile, RELEASE_FILE)
                        if (releaseFile.isFile) {
                            // Each line is split at its first '=', so "a=b=c" gives key "a" and
                            // value "b=c". Lines without '=' are skipped, a later duplicate key
                            // overwrites an earlier one, and nothing is trimmed.
                            releaseFile.forEachLine { line ->
                                val idx = line.indexOf("=")
                                if (idx > -1) {
                                    val key = line.substring(0, idx)
                                    val value = line.substring(idx + 1)
                                    map.put(key, value)
                                }
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        properties = map
        val versionParts =
            properties[VERSION_KEY]?.trim()?.split(".", "_")
        major = versionParts?.getOrNull(0)?.toIntOrNull() ?: 0
        minor = versionParts?.getOrNull(1)?.toIntOrNull() ?: 0
        patch = versionParts?.getOrNull(2)?.toIntOrNull() ?: 0
    }

    /**
     * True below 9.9, because && binds tighter than ||. For example, 9.8 and 8.5 are legacy, 9.9
     * is not, and an unparsed 0.0 counts as legacy.
     */
    val isLegacyVersion: Boolean
        get() = major == 9 && minor < 9 || major < 9

    /**
     * Returns the parent of the bin directory, going up one extra level when that directory is
     * named "macos". For example, /app/Contents/macos/x returns /app, and /opt/z/bin/x returns
     * /opt/z.
     */
    private fun findInstallDir(executable: String?): File? {
        if (executable == null) {
            return null
        }
        val exeFile = File(executable)
        val binDir = exeFile.parentFile ?: return null
        val installDir: File? = if (binDir.name != "macos") binDir else binDir.parentFile
        return installDir?.parentFile
    }

    companion object {
        private const val RELEASE_FILE = "release"

        private const val VERSION_KEY = "zendenoVersion"
    }
}
