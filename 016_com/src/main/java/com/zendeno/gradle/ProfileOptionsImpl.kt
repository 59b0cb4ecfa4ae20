/*
 * Stores the profiling options with zero, false and null defaults. addAgentParameter builds the
 * agent argument and adds it at most once per instance.
 */
package com.zendeno.gradle

import org.gradle.api.Project
import org.gradle.process.JavaForkOptions
import java.io.File

/**
 * Implements logic of [ProfileOptions] that is used by [JavaProfile]
 */
internal class ProfileOptionsImpl : ProfileOptions {

    override var port: Int = 0

    override var nowait: Boolean = false

    override var offline: Boolean = false

    override var configFile: File? = null

    override var sessionId: Int = 0

    override var debugOptions: Iterable<Any>? = null

    /**
     * Prevents a repeated exec or createProcess call from appending a second agent argument.
     */
    private var agentParameterAdded = false

    override fun addAgentParameter(options: JavaForkOptions, project: Project) {
        if (!agentParameterAdded) {
            options.jvmArgs(toAgentPathParameter(project))
            agentParameterAdded = true
        }
    }
}
