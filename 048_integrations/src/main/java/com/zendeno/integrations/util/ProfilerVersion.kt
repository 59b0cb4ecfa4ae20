/*
 * Reads ZendeNo version data from a release file in the directory above the install directory that
 * ZendeNoLocator derives from the executable path. It then splits the version into three numbers.
 * Any missing path, directory, file or key, and any error while reading, leaves the unread parts
 * at 0.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.launcher.VersionParser
import java.io.File

class ProfilerVersion(zendenoExecutable: String?) {

    val properties: Map<String, String>
    val major: Int
    val minor: Int
    val patch: Int

    init {
        val map = HashMap<String, String>()
        try {
            if (zendenoExecutable != null) {
                val installDir = File(ZendeNoLocator.getInstallDirectory(zendenoExecutable)).takeIf { it.isDirectory }
                if (installDir != null) {
                    val baseDir = installDir.parentFile?.takeIf { it.isDirectory }
                    if (baseDir != null) {
                        val releaseFile = File(installDir.parentFile, RELEASE_FILE_NAME)
                        if (releaseFile.isFile) {
                            releaseFile.forEachLine(action = WClosure(map))
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        properties = map
        // Splits on both dot and underscore, so "9.8_1" yields the parts 9, 8 and 1 for
        // VersionParser.parseNumber, and absent positions become 0.
        val versionSpecifiers = map[VERSION_KEY]?.trim()?.split(".", "_")
        major = versionSpecifiers?.getOrNull(0)?.let { VersionParser.parseNumber(it) } ?: 0
        minor = versionSpecifiers?.getOrNull(1)?.let { VersionParser.parseNumber(it) } ?: 0
        patch = versionSpecifiers?.getOrNull(2)?.let { VersionParser.parseNumber(it) } ?: 0
    }

    /**
     * True below 9.9. For example, 9.8 and 8.0 are legacy, 9.9 and 10.0 are not, and an unread
     * version of 0.0 counts as legacy.
     */
    val isLegacyJavaVersion
        get() = major == 9 && minor < 9 || major < 9

    private fun resolveInstallDir(executablePath: String?): File? {
        // Skips a "macos" directory level between the executable and the install directory.
        val file = executablePath?.let { File(it) }
        val candidate1 = file?.parentFile
        val candidate2 = if (candidate1?.name == "macos") candidate1.parentFile else candidate1
        return candidate2?.parentFile
    }

    companion object {
        private const val RELEASE_FILE_NAME = "release"
        private const val VERSION_KEY = "zendenoVersion"
    }

}
