/*
 * Runs a Java program with the profiling agent attached. Both exec and createProcess first add the
 * agent argument to the JVM arguments. The options live in a ProfileOptionsImpl, whose guard keeps
 * that argument from being added twice. createProcess builds the JVM command itself, merges stderr
 * into stdout, and echoes each output line through a daemon StreamGobbler with an optional prefix.
 */
package com.zendeno.gradle

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.Optional
import org.gradle.internal.jvm.Jvm
import org.gradle.process.JavaForkOptions
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.io.forEachLine

abstract class JavaProfile : JavaExec(), ProfileOptions {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(JavaProfile::class.simpleName)
    }

    /**
     * Holds every option value and the added-once flag; the overridden properties below only
     * forward to it.
     */
    private val profileOptions = ProfileOptionsImpl()

    private var process: Process? = null

    override fun exec() {
        // The agent argument has to be in jvmArgs before super.exec builds the JVM command.
        applyAgentParameter()
        super.exec()
    }

    /**
     * Creates the working directory first, because ProcessBuilder cannot start in a directory that
     * does not exist. The started process is also kept in the process field.
     */
    fun createProcess(outputPrefix: String = ""): Process? {
        applyAgentParameter()
        workingDir.mkdirs()

        val processBuilder = ProcessBuilder(buildCommand())
            .redirectErrorStream(true)
            .directory(workingDir)
        logger.info("running process: {}", processBuilder.command().joinToString(" "))
        val process = processBuilder.start()
        process?.let { StreamGobbler(it.inputStream, outputPrefix).start() }
        this.process = process
        return this.process
    }

    /**
     * The order is the java executable, the JVM arguments including the agent argument, -cp with
     * the classpath, the main class, then the program arguments, for example [java, <agent arg>,
     * -cp, a.jar:b.jar, Main, arg1].
     */
    private fun buildCommand() : List<String> {
        val cmd = mutableListOf<String>()
        cmd.add(Jvm.current().javaExecutable.absoluteFile.absolutePath)
        cmd.addAll(jvmArgs!!)
        cmd.add("-cp")
        cmd.add(classpath.asPath)
        val mainClass = mainClass.get() ?: throw IllegalArgumentException("property 'main' must be set")
        cmd.add(mainClass)
        cmd.addAll(args)
        return cmd
    }

    private fun applyAgentParameter() {
        addAgentParameter(this, project)
    }

    // delegate to ProfileOptionsImpl, which implements our functionality

    @get:Optional @get:Input
    override var debugOptions: Iterable<Any>?
        get() = profileOptions.debugOptions
        set(value) { profileOptions.debugOptions = value }

    @get:Input
    override var port: Int
        get() = profileOptions.port
        set(value) { profileOptions.port = value }

    @get:Input
    override var nowait: Boolean
        get() = profileOptions.nowait
        set(value) { profileOptions.nowait = value }

    @get:Input
    override var offline: Boolean
        get() = profileOptions.offline
        set(value) { profileOptions.offline = value }

    @get:InputFile @get:Optional
    override var configFile: File?
        get() = profileOptions.configFile
        set(value) { profileOptions.configFile = value }

    @get:Input
    override var sessionId: Int
        get() = profileOptions.sessionId
        set(value) { profileOptions.sessionId = value }

    override fun addAgentParameter(options: JavaForkOptions, project: Project) = profileOptions.addAgentParameter(options, project)

    override fun toAgentPathParameter(project: Project): String = profileOptions.toAgentPathParameter(project)

    /**
     * Drains the child's output so the child does not stall on a full pipe. As a daemon thread, it
     * does not keep the JVM alive.
     */
    private class StreamGobbler(val inputStream: InputStream, val outputPrefix: String) : Thread() {
        init {
            isDaemon = true
        }

        override fun run() {
            try {
                InputStreamReader(inputStream).buffered().forEachLine { printLine(it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        private fun printLine(string: String) {
            println("$outputPrefix$string")
        }
    }
}
