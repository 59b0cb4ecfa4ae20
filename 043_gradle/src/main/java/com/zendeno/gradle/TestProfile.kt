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

/**
 * TestProfile tasks are used by zendeno plugin to convert [Test] class tasks
 * into profiling scenario by simply injecting ZendeNo agent to test flow.
 */
abstract class TestProfile: Test(), ProfileOptions {

    init {
        group = "ZendeNo"
        // from Gradle 8.1 on, test classes and classpath are taken from the "test" suite after evaluation
        if (GradleVersion.current() >= GradleVersion.version("8.1")) {
            // The test suite is only fully configured after evaluation, so reading it any earlier
            // could miss the source set settings.
            project.afterEvaluate {
                // If the test suite target is unit test, it injects the detected test sources into this task
                (this@TestProfile.project.extensions.getByType(TestingExtension::class.java).suites
                    .findByName("test") as? JvmTestSuite)?.let { suite ->
                    val testProvider = this@TestProfile.project.provider {
                        suite
                    }
                    // These settings overwrite any classes dirs or classpath the build script set
                    // on this task earlier.
                    this@TestProfile.testClassesDirs = this@TestProfile.project.files(
                        *arrayOf(testProvider.map { testSuite -> testSuite.sources.output.classesDirs }))
                    this@TestProfile.classpath = this@TestProfile.project.files(
                        *arrayOf(testProvider.map { testSuite -> testSuite.sources.runtimeClasspath }))
                }
            }
        }
    }

    private val options = ProfileOptionsImpl()

    /**
     * Adds the ZendeNo agent before executing the tests.
     */
    override fun executeTests() {
        // The agent is added only at execution time, after all configuration has finished, so the
        // final option values are the ones used.
        addAgentParameter(this, project)
        super.executeTests()
    }

    // interface ProfileOptions

    @get:Optional
    @get:Input
    override var debugOptions: Iterable<Any>?
        get() = options.debugOptions
        set(value) { options.debugOptions = value }

    @get:Input
    override var port: Int
        get() = options.port
        set(value) { options.port = value }

    @get:Input
    override var nowait: Boolean
        get() = options.nowait
        set(value) { options.nowait = value }

    @get:Input
    override var offline: Boolean
        get() = options.offline
        set(value) { options.offline = value }

    @get:Optional
    @get:InputFile
    override var configFile: File?
        get() = options.configFile
        set(value) { options.configFile = value }

    @get:Input
    override var sessionId: Int
        get() = options.sessionId
        set(value) { options.sessionId = value }

    override fun addAgentParameter(forkOptions: JavaForkOptions, project: Project) {
        options.addAgentParameter(forkOptions, project)
    }

    override fun toAgentPathParameter(project: Project): String {
        return options.toAgentPathParameter(project)
    }
}
