/*
 * Defines a Gradle task that computes the profiling agent path parameter and stores it as a
 * project extra property under the name given in propertyName. All profiling settings live in a
 * private ProfileOptionsImpl, and the overridden properties only read and write through it. Their
 * Gradle input annotations let changes to these settings mark the task out of date. The parameter
 * is built when the action runs, so settings changed before execution are used.
 */
package com.zendeno.gradle

import java.io.File

import org.gradle.api.Project
import org.gradle.api.internal.ConventionTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.process.JavaForkOptions

open class SetAgentpathProperty : ConventionTask(), ProfileOptions {

    /**
     * This is the single backing store for every ProfileOptions value, and both the accessors and
     * the task action read from it.
     */
    private val profileOptions = ProfileOptionsImpl()

    @Input
    var propertyName: String? = null

    @TaskAction
    fun setProperty() {
        // Throws IllegalArgumentException with this message when propertyName was never set,
        // before any extra property is written.
        val name = requireNotNull(propertyName) { "The property \"propertyName\" must be set" }
        project.extensions.extraProperties.set(name, toAgentPathParameter(project))
    }

    @get:Input
    override var port: Int
        get() = profileOptions.port
        set(value) {
            profileOptions.port = value
        }

    @get:Input
    override var nowait: Boolean
        get() = profileOptions.nowait
        set(value) {
            profileOptions.nowait = value
        }

    @get:Input
    override var offline: Boolean
        get() = profileOptions.offline
        set(value) {
            profileOptions.offline = value
        }

    /**
     * Marking it Optional lets a null config file pass input validation, and when a file is set
     * Gradle tracks its contents.
     */
    @get:Optional
    @get:InputFile
    override var configFile: File?
        get() = profileOptions.configFile
        set(value) {
            profileOptions.configFile = value
        }

    @get:Input
    override var sessionId: Int
        get() = profileOptions.sessionId
        set(value) {
            profileOptions.sessionId = value
        }

    @get:Input
    @get:Optional
    override var debugOptions: Iterable<Any>?
        get() = profileOptions.debugOptions
        set(value) {
            profileOptions.debugOptions = value
        }

    override fun addAgentParameter(options: JavaForkOptions, project: Project) =
        profileOptions.addAgentParameter(options, project)

    override fun toAgentPathParameter(project: Project) =
        profileOptions.toAgentPathParameter(project)
}
