package com.zendeno.gradle

import com.zendeno.buildtools.AgentPathBuilder
import com.zendeno.buildtools.AgentSettings
import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.process.JavaForkOptions
import java.io.File

/**
 * Profiling options shared by [JavaProfile] and [ProfileOptionsImpl]
 */
interface ProfileOptions {

    /**
     * The port on which ZendeNo connects to the profiled Java program
     */
    @get:Input
    var port: Int

    /**
     * Whether the profiled Java program starts without waiting for ZendeNo to connect
     */
    @get:Input
    var nowait: Boolean

    /**
     * Whether to start in offline mode
     */
    @get:Input
    var offline: Boolean

    /**
     * The filename of a session config file
     */
    @get:InputFile @get:Optional
    var configFile: File?

    /**
     * The ID of the session whose settings are used
     */
    @get:Input
    var sessionId: Int

    /**
     * Debug options passed to the agent
     */
    @get:Input @get:Optional
    var debugOptions: Iterable<Any>?

    /**
     * Adds the profiling parameter to the given options
     *
     * @param options the object to which to add the parameter
     * @param project project
     */
    fun addAgentParameter(options: JavaForkOptions, project: Project)

    /**
     * Default-implementation shared by [ProfileOptionsImpl] and [JavaProfile]
     *
     * @param project project
     * @return converted parameters
     */
    fun toAgentPathParameter(project: Project): String {
        // This fails when the installation is misconfigured, so a missing installation fails the
        // build.
        val installDir = InstallHelper.getInstallDir(project)

        return AgentPathBuilder.build(AgentSettings(
            installDir,
            port,
            nowait,
            offline,
            configFile,
            sessionId,
            debugOptions?.let { iterable -> iterable.map { it.toString() }  }
        ))
    }
}
