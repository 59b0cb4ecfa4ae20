// Stand-in for kmp-process (io.matthewnelson.kmp-process, not served for the JVM): only what the project calls, run on java.lang.ProcessBuilder.
package io.matthewnelson.kmp.process

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A started child process.
 */
abstract class Process internal constructor(
    private val process: java.lang.Process,
    private val command: List<String>,
    private val onError: ((ProcessException) -> Unit)?,
) {

    fun pid(): Int = process.pid().toInt()

    /**
     * Hands each line of standard output to [feed] on a background thread, then null at its end.
     */
    fun stdoutFeed(feed: (String?) -> Unit): Process {
        startFeed("stdout", process.inputStream, feed)
        return this
    }

    fun stderrFeed(feed: (String?) -> Unit): Process {
        startFeed("stderr", process.errorStream, feed)
        return this
    }

    /**
     * Blocks until the process ends and returns its exit code.
     */
    fun waitFor(): Int = process.waitFor()

    suspend fun waitForAsync(): Int = withContext(Dispatchers.IO) { process.waitFor() }

    fun destroy(): Process {
        process.destroy()
        return this
    }

    private fun startFeed(name: String, stream: InputStream, feed: (String?) -> Unit) {
        val thread = Thread({
            try {
                stream.bufferedReader().useLines { lines -> lines.forEach { feed(it) } }
                feed(null)
            } catch (t: Throwable) {
                val error = ProcessException("$name feed of ${command.firstOrNull()}", t)
                if (onError != null) onError.invoke(error) else error.printStackTrace()
            }
        }, "Process[pid=${pid()}] $name")
        thread.isDaemon = true
        thread.start()
    }

    override fun toString(): String = "Process[pid=${pid()}, command=$command]"

    /**
     * The process this code runs in.
     */
    object Current {
        fun pid(): Int = ProcessHandle.current().pid().toInt()

        fun environment(): Map<String, String> = System.getenv()
    }

    /**
     * Configures and starts a process running [command] with the arguments given to [args].
     */
    class Builder(private val command: String) {
        private val args = ArrayList<String>()
        private val environment = LinkedHashMap<String, String>()
        private var stdout: Stdio = Stdio.Pipe
        private var stderr: Stdio = Stdio.Pipe
        private var onError: ((ProcessException) -> Unit)? = null
        internal var directory: File? = null

        fun args(vararg args: String): Builder {
            this.args.addAll(args)
            return this
        }

        fun args(args: List<String>): Builder {
            this.args.addAll(args)
            return this
        }

        fun environment(key: String, value: String): Builder {
            environment[key] = value
            return this
        }

        fun stdout(stdio: Stdio): Builder {
            stdout = stdio
            return this
        }

        fun stderr(stdio: Stdio): Builder {
            stderr = stdio
            return this
        }

        /**
         * Receives errors raised while the output of a spawned process is read.
         */
        fun onError(handler: (ProcessException) -> Unit): Builder {
            onError = handler
            return this
        }

        @Throws(IOException::class)
        fun spawn(): Process {
            val commandLine = listOf(command) + args
            val builder = ProcessBuilder(commandLine)
            directory?.let { builder.directory(it) }
            builder.environment().putAll(environment)
            builder.redirectOutput(stdout.redirect)
            builder.redirectError(stderr.redirect)
            return object : Process(builder.start(), commandLine, onError) {}
        }

        @Throws(IOException::class)
        suspend fun createProcessAsync(): Process = withContext(Dispatchers.IO) { spawn() }

        /**
         * Runs the process to its end, or until the timeout of [block] has passed and it is
         * destroyed, and returns what it wrote.
         */
        @Throws(IOException::class)
        fun output(block: Output.Options.Builder.() -> Unit): Output {
            val options = Output.Options.Builder().apply(block)
            val process = spawn()
            val stdoutText = StringBuilder()
            val stderrText = StringBuilder()
            val readers = listOf(
                Thread { stdoutText.append(process.processStream(true)) },
                Thread { stderrText.append(process.processStream(false)) },
            )
            readers.forEach { it.isDaemon = true; it.start() }
            if (!process.waitFor(options.timeoutMillis.toLong())) {
                process.destroy()
            }
            readers.forEach { it.join(options.timeoutMillis.toLong()) }
            return Output(stdoutText.toString().trimEnd('\n'), stderrText.toString().trimEnd('\n'))
        }
    }

    internal fun processStream(stdout: Boolean): String =
        (if (stdout) process.inputStream else process.errorStream).bufferedReader().readText()

    internal fun waitFor(timeoutMillis: Long): Boolean = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
}

/**
 * Sets the working directory of the process.
 */
fun Process.Builder.changeDir(directory: File?): Process.Builder {
    this.directory = directory
    return this
}
