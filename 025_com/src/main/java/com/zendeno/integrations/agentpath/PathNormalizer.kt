package com.zendeno.integrations.agentpath

import com.welneria.framework.listener.ClassLocation
import com.zendeno.agent.AgentEnvironment
import java.io.File

/**
 * The platform facts with which the IDE integrations pick native helper libraries and paths.
 */
object PathNormalizer {
    val isWindows: Boolean = AgentEnvironment.isWindows()

    val isLinux: Boolean = AgentEnvironment.isLinux()

    val isMacOs: Boolean = AgentEnvironment.isMacOS()

    /**
     * The musl builds are the ones for Alpine Linux, as for the agent library.
     */
    val isMusl: Boolean = isLinux && AgentEnvironment.isAlpine()

    /**
     * The directory of an executable given by its path: for a macOS application bundle its
     * Contents/Resources/app/bin, for a launcher in a "macos" folder the folder above, else the
     * directory the file lies in.
     */
    fun normalize(executablePath: String): String {
        val file = File(executablePath)
        val dir = if (isMacOs && executablePath.endsWith(".app")) File(file, "Contents/Resources/app/bin")
            else file.absoluteFile.parentFile?.let { if (isMacOs && it.name == "macos") it.parentFile else it }
        return dir?.path ?: "."
    }

    /**
     * The directory this integration was loaded from: the folder of its jar, or the root of its
     * class folder. The native helper libraries lie there or in its "lib" folder. Null when the
     * location cannot be found.
     */
    fun agentPath(): String? =
        try {
            val location = ClassLocation.forClass(PathNormalizer::class.java)
            (if (location.isJar) location.location.parentFile else location.location)?.path
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * Only X11 window managers keep an activated window behind others unless it is raised
     * through the native helper.
     */
    fun needsWindowActivation(): Boolean = isLinux
}
