/*
 * Reads key=value pairs from a release file next to the executable's root directory. From the
 * zendenoVersion entry it decides whether the install is legacy. The constructor resolves the
 * root, loads the map, then parses the major and minor numbers. Both results are fixed after
 * construction.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.isDirectory
import com.zendeno.integrations.isMac
import com.zendeno.integrations.isRegularFile
import com.zendeno.integrations.readLines
import kotlinx.io.files.Path

class VersionInfo(zendenoExecutable: String?) {
    private val properties: Map<String, String>
    private val legacy: Boolean

    fun getProperties(): Map<String, String> {
        return this.properties
    }

    fun isLegacy(): Boolean {
        return this.legacy
    }

    init {
        // Any failure while locating or reading the file is printed and swallowed, and the pairs
        // added before it are kept. A null executable gives an empty map.
        this.properties = buildMap {
            try {
                if (zendenoExecutable != null) {
                    loadProperties(zendenoExecutable, this)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Splitting on both separators means "14.8.2" and "14_8" both give 14 and 8. A missing key
        // or a missing part counts as 0.
        val version = this.properties[RELEASE_VERSION_KEY]?.trim()?.split(".", "_") ?: emptyList()
        val major = version.getOrNull(0)?.let { VersionParser.parsePart(it) } ?: 0
        val minor = version.getOrNull(1)?.let { VersionParser.parsePart(it) } ?: 0
        // && binds tighter than ||, so legacy means below 14.9. If the parts parse to 14 and 8, or
        // to 13 and 20, the result is legacy; 14.9 and 15.0 are not, and a missing version is.
        this.legacy = major == 14 && minor < 9 || major < 14
    }

    private fun loadProperties(zendenoExecutable: String, properties: MutableMap<String, String>) {
        val root = resolveRoot(zendenoExecutable)
        val parent = root.parent ?: return
        if (root.isDirectory() && parent.isDirectory()) {
            // For an executable at /opt/z/bin/zendeno, the root is /opt/z/bin and the file read is
            // /opt/z/release.
            val releaseFile = Path(parent, RELEASE_DIR)
            if (releaseFile.isRegularFile()) {
                for (line in releaseFile.readLines()) {
                    // Splits at the first '=', so a value may itself contain '='. Lines without
                    // '=' are skipped, and a repeated key keeps its last value.
                    val equalsIndex = line.indexOf("=")
                    if (equalsIndex > -1) {
                        val key = line.substring(0, equalsIndex)
                        val value = line.substring(equalsIndex + 1)
                        properties[key] = value
                    }
                }
            }
        }
    }

    // On macOS an .app bundle resolves to Contents/Resources/app/bin; otherwise the executable's parent is used
    fun resolveRoot(executable: String): Path {
        // The macOS branch applies only when AgentLocator.hasAgent() is false. A null parent falls
        // back to Path("."), the working directory.
        return (if (isMac() && !AgentLocator.hasAgent()) {
            if (executable.endsWith(".app")) {
                Path(executable, "Contents/Resources/app/bin")
            } else {
                val executableParent = Path(executable).parent
                // A parent directory named "macos" is skipped in favour of its own parent
                val parentWithRelease = executableParent?.takeIf { it.name == "macos" }?.parent ?: Path(executable).parent
                parentWithRelease
            }
        } else {
            Path(executable).parent
        }) ?: Path(".")
    }

    companion object {
        private const val RELEASE_VERSION_KEY = "zendenoVersion"
        const val RELEASE_DIR = "release"
    }
}
