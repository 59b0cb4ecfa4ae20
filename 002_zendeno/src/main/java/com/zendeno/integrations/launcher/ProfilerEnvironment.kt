/*
 * Reads key=value pairs from a release file in the installation directory found from an executable
 * path, then decides whether the version predates 14.9. The properties map is built before the
 * init block reads it, so field order matters; a loading failure is printed and keeps any entries
 * already added.
 */
package com.zendeno.integrations.launcher

import com.zendeno.integrations.Diagnostics
import com.zendeno.integrations.exists
import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.readLines
import kotlinx.io.files.Path

class ProfilerEnvironment(
    zendenoExecutable: String?
) {

    companion object {
        const val RELEASE_DIR = "release"
        private const val VERSION_KEY = "zendenoVersion"

        /**
         * Each line is split at its first '=', so values may contain '='; lines without '=' are
         * skipped, later duplicate keys overwrite earlier ones, and a missing file adds nothing.
         */
        fun loadReleaseProperties(
            binDirectory: Path,
            properties: MutableMap<String, String>
        ) {
            val releaseFile = Path(binDirectory, RELEASE_DIR)
            if (exists(releaseFile)) {
                for (line in readLines(releaseFile)) {
                    val equalIndex = line.indexOf("=")
                    if (equalIndex > -1) {
                        val key = line.substring(0, equalIndex)
                        val value = line.substring(equalIndex + 1)
                        properties[key] = value
                    }
                }
            }
        }
    }

    val properties: Map<String, String> = buildMap<String, String> {
        runCatching {
            if (zendenoExecutable != null) {
                loadFromExecutable(zendenoExecutable, this)
            }
        }.onFailure { it.printStackTrace() }
    }

    private val legacy: Boolean

    val isLegacy: Boolean
        get() {
            return legacy
        }

    init {
        val zendenoVersion = properties[VERSION_KEY]

        val components = zendenoVersion?.trim()
            ?.split(".", "_")

        val majorVersion = components?.getOrNull(0)
            ?.let { VersionParser.parseNumber(it) } ?: 0

        val minorVersion = components?.getOrNull(1)
            ?.let { VersionParser.parseNumber(it) } ?: 0

        // For example, 14.8 and 14_8 give legacy true, while 14.9 gives false; a missing version
        // sets both parts to 0, which counts as legacy.
        legacy = (majorVersion == 14 && minorVersion < 9) || (majorVersion < 14)
    }

    /**
     * On macOS outside IDE tests, a .app path maps to its Contents/Resources/app/bin, and
     * /a/macos/tool maps to /a. Otherwise the parent is used, and a path with no parent yields
     * '.'.
     */
    fun resolveBinDirectory(zendenoExecutable: String): Path {
        return if (Diagnostics.isMacOs() && !Debug.isIdeTest()) {
            when {
                zendenoExecutable.endsWith(".app") -> {
                    Path(zendenoExecutable, "Contents/Resources/app/bin")
                }

                else -> {
                    Path(zendenoExecutable)
                        .parent
                        ?.let { parent ->
                            if (parent.name == "macos") parent else null
                        }
                        ?.let { macos ->
                            macos.parent ?: macos
                        } ?: Path(zendenoExecutable).parent
                }
            }
        } else {
            Path(zendenoExecutable).parent
        } ?: run {
            Path(".")
        }
    }

    private fun loadFromExecutable(
        zendenoExecutable: String,
        properties: MutableMap<String, String>
    ) {
        val binDirectory = resolveBinDirectory(zendenoExecutable)
        val installationDirectory = binDirectory.parent
        // The installation directory is the bin directory's parent, and both must be existing
        // directories before the release file is read.
        if (installationDirectory != null && isDirectory(binDirectory) && isDirectory(installationDirectory)) {
            loadReleaseProperties(installationDirectory, properties)
        }
    }

}
