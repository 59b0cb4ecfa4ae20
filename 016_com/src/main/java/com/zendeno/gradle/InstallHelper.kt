/*
 * Resolves and validates the tool's installation directory from the project's zendeno extension.
 * getInstallDir requires the property to be set, the directory to exist and the agent JAR to be
 * found, and throws otherwise.
 */
package com.zendeno.gradle

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.Project
import java.io.File

internal object InstallHelper {

    fun getInstallDir(project: Project): File {
        // check whether the property has been set
        val installDirProperty = getExtension(project).installDir
        // An unset property raises IllegalArgumentException, while a missing directory or JAR
        // raises RuntimeException.
        val installDir =
            installDirProperty ?: throw IllegalArgumentException("property \"installDir\" must be set in the 'zendeno' block")

        if (!installDir.exists()) {
            throw RuntimeException("installation directory \"$installDir\" does not exist")
        }

        val agentJar = findAgentJar(installDir)
        if (!agentJar.exists()) {
            throw RuntimeException("Agent JAR file \"$agentJar\" does not exist")
        }

        return installDir
    }

    /**
     * Tries bin/agent.jar under the install directory first. On macOS, if that file is absent, it
     * uses the same relative path under Contents/Resources/app.
     */
    private fun findAgentJar(installDir: File) : File {
        val relPathAgentJar = "bin/agent.jar"
        val agentJarOriginalPath = File(installDir, relPathAgentJar)
        // For example, on Linux with bin/agent.jar missing, the missing bin path is returned and
        // getInstallDir reports that path.
        return if (!agentJarOriginalPath.exists() && isMacOs()) {
            File(installDir, "Contents/Resources/app/${relPathAgentJar}")
        } else {
            agentJarOriginalPath
        }
    }

    private fun getExtension(project: Project): ZendeNoExtension {
        // The cast relies on the plugin having registered this extension under the name
        // "zendeno".
        return project.extensions.getByName("zendeno") as ZendeNoExtension
    }

    private fun isMacOs(): Boolean {
        return Os.isFamily(Os.FAMILY_MAC)
    }
}
