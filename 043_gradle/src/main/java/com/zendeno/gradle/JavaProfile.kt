/*
 * Runs a Java main class with the ZendeNo agent attached, either through Gradle's own JavaExec
 * flow or as a separately launched process. Both exec and createProcess first call applyAgent,
 * which passes this task's fork options and project to the ProfileOptionsImpl instance, and only
 * then run. createProcess then builds a java command line from the task's jvmArgs, classpath, main
 * class and args. The profiling settings live in that one options object, and the overriding
 * properties read and write it while exposing the values to Gradle as task inputs.
 */
package com.zendeno.gradle

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.Optional
import org.gradle.internal.jvm.Jvm
import org.gradle.process.JavaForkOptions
import org.slf4j.LoggerFactory

/**
 * JavaProfile tasks assign JavaExec execution to ZendeNo.
 */
open class JavaProfile: JavaExec(), ProfileOptions {

    companion object {
        private val logger = LoggerFactory.getLogger(JavaProfile::class.simpleName)
    }

    /**
     * Holds every profiling setting; the overridden properties and agent methods below all
     * delegate to this instance.
     */
    private val options = ProfileOptionsImpl()

    override fun exec() {
        applyAgent()
        super.exec()
    }

    private var process: Process? = null

    /**
     * Launches a process containing the ZendeNo agent using Gradle configuration
     * and prints out process output with the given prefix.
     * @param[prefix] optional prefix string since process outputs may be mixed with gradle outputs.
     * @return ZendeNo process where caller may check [Process.isAlive].
     */
    fun createProcess(prefix: String = ""): Process? {
        // The agent must be added before buildCommand, which reads jvmArgs to form the command
        // line.
        applyAgent()
        workingDir.mkdirs()
        // Standard error is merged into standard output so that one reader thread prints both
        // streams.
        val processBuilder = ProcessBuilder(buildCommand())
            .redirectErrorStream(true)
            .directory(workingDir)
        logger.info("running process: {}", processBuilder.command().joinToString(" "))
        process = processBuilder.start()
        if (process != null) {
            // A reader has to drain the output, or the child can block once the pipe buffer fills.
            StreamGobbler(process!!.inputStream, prefix).start()
        }
        return process
    }

    /**
     * Assembles process run command based on Gradle properties.
     */
    private fun buildCommand() : List<String> {
        val command = mutableListOf<String>()
        // Uses the java executable of the JVM running Gradle, giving for example: java <jvmArgs>
        // -cp a.jar:b.jar com.Main arg1.
        command.add(Jvm.current().javaExecutable.absoluteFile.absolutePath)
        jvmArgs?.run { command.addAll(jvmArgs!!) }
        command.add("-cp")
        command.add(classpath.asPath)
        val mainClass = mainClass.get()
            ?: throw IllegalArgumentException("property 'main' must be set")
        command.add(mainClass)
        command.addAll(args ?: listOf())
        return command
    }

    /**
     * Helper class for gobbling process's output.
     */
    private class StreamGobbler(val inputStream: InputStream, val outputPrefix: String): Thread() {
        init {
            // The daemon flag lets Gradle's JVM exit even while the child process is still writing
            // output.
            this.isDaemon = true
        }

        override fun run() {
            try {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                bufferedReader.forEachLine { println("$outputPrefix$it") }
            } catch(ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    private fun applyAgent() {
        addAgentParameter(this, project)
    }

    /**
     * Input and InputFile make these settings part of Gradle's up-to-date check, and Optional
     * allows them to be null.
     */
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
