/*
 * Finds the key=value release file in the parent of the executable's directory and reads its
 * version entry into major, minor and patch numbers. All of this runs in the init block. A missing
 * file, a missing key or a non-numeric part leaves the numbers at 0 instead of throwing.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.agent.PathUtil
import java.io.File

class ReleaseInfo(zendenoExecutable: String?) {
    val releaseProperties: MutableMap<String, String> = HashMap<String, String>()
    val major: Int
    val minor: Int
    val patch: Int


    /**
     * True when major is below 9, or when major is 9 and minor is below 9. For example, 9.8.3 is
     * legacy, while 9.9.0 and 10.0 are not.
     */
    fun isLegacyVersion(): Boolean {
        return major == 9 && minor < 9 || major < 9
    }

    /**
     * Goes up from the executable's directory to its parent, skipping one extra "macos" level, so
     * bin/zendeno gives the directory above bin.
     */
    private fun resolveInstallRoot(zendenoExecutable: String?): File? {
        var homeDir: File? = null
        if (zendenoExecutable != null) {
            var exe = File(zendenoExecutable)
            var parent = exe.parentFile
            if (parent != null) {
                // On macOS the executable sits one directory deeper
                if (parent.name == "macos") {
                    parent = parent.parentFile
                }
                homeDir = parent
            }
            if (homeDir != null) {
                return homeDir.parentFile
            }
        }
        return null
    }

    init {
        var dirToSearchRelease: File?
        try {
            dirToSearchRelease = if (zendenoExecutable != null) File(PathUtil.getExecutableDirectory(zendenoExecutable)) else null
            if (dirToSearchRelease != null && dirToSearchRelease.isDirectory && dirToSearchRelease.parentFile != null && dirToSearchRelease.parentFile.isDirectory) {
                // The release file is looked for in the parent of the directory that PathUtil
                // returns, not in that directory itself.
                dirToSearchRelease = File(dirToSearchRelease.parentFile, RELEASE_FILE_NAME)
                if (dirToSearchRelease.isFile) {
                    val releaseFile = dirToSearchRelease
                    // Each line of the release file has the form key=value
                    releaseFile.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                        val i = line.indexOf("=")
                        if (i > -1) {
                            // Only the first '=' splits the line, so a value may itself contain
                            // '='. Lines with no '=' are skipped, and a repeated key keeps its
                            // last value.
                            releaseProperties[line.substring(0, i)] = line.substring(i + 1)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure here is only printed, so construction goes on with whatever properties
            // were read before it.
            e.printStackTrace()
        }

        val versionString: String? = releaseProperties[VERSION_KEY]

        // Both '.' and '_' count as separators, so "9.2_1" gives the parts 9, 2 and 1.
        var versionParts: List<String> = versionString?.trim()?.split(".", "_") ?: emptyList()

        // A part that is missing or not a number becomes 0. For example, "10.beta" gives major 10,
        // minor 0 and patch 0.
        major = versionParts.getOrNull(0)?.let { s -> parseInt(s) } ?: 0
        minor = versionParts.getOrNull(1)?.let { s -> parseInt(s) } ?: 0
        patch = versionParts.getOrNull(2)?.let { s -> parseInt(s) } ?: 0

    }

    companion object {
        private const val RELEASE_FILE_NAME = "release"
        private const val VERSION_KEY = "zendenoVersion"
    }
}
