/*
 * Defines a Gradle Test task that runs the tests with the profiling agent attached and puts the
 * task in the ZendeNo group. Its profiling settings are held in a private ProfileOptionsImpl and
 * exposed as annotated task inputs. On Gradle 8.1 or newer, the task takes its test classes and
 * runtime classpath from the JVM test suite named test once the project is evaluated. executeTests
 * adds the agent parameter just before running, so option changes made up to execution are used.
 */
package com.zendeno.gradle

import java.io.File

import org.gradle.api.Project
import org.gradle.api.plugins.jvm.JvmTestSuite
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.testing.Test
import org.gradle.process.JavaForkOptions
import org.gradle.testing.base.TestingExtension
import org.gradle.util.GradleVersion

abstract class TestProfile : Test(), ProfileOptions {

    private val profileOptions = ProfileOptionsImpl()

    init {
        group = "ZendeNo"

        // Below 8.1 nothing is wired here, and testClassesDirs and classpath stay as configured
        // elsewhere.
        if (GradleVersion.current() >= GradleVersion.version("8.1")) {
            // Use test classes and runtime classpath from the "test" suite "sources"
            project.afterEvaluate {
                val testingExtension = project.extensions.getByType(TestingExtension::class.java)
                (testingExtension.suites.findByName("test") as? JvmTestSuite)?.let { suite ->
                    val provider = project.provider { suite }
                    testClassesDirs = project.files(provider.map { it.sources.output.classesDirs })
                    classpath = project.files(provider.map { it.sources.runtimeClasspath })
                }
            }
        }
    }

    override fun executeTests() {
        // This must come before super.executeTests so that the agent parameter is already in the
        // fork options when the test JVM is launched.
        addAgentParameter(this, project)
        super.executeTests()
    }

    @get:Input
    @get:Optional
    override var debugOptions: Iterable<Any>?
        get() = profileOptions.debugOptions
        set(value) {
            profileOptions.debugOptions = value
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

    override fun addAgentParameter(options: JavaForkOptions, project: Project) =
        profileOptions.addAgentParameter(options, project)

    override fun toAgentPathParameter(project: Project) =
        profileOptions.toAgentPathParameter(project)
}
