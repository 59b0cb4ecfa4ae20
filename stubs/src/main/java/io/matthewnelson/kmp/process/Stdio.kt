// Stand-in for kmp-process (io.matthewnelson.kmp-process, not served for the JVM): only what the project calls.
package io.matthewnelson.kmp.process

/**
 * Where a standard stream of a child process goes.
 */
sealed class Stdio(internal val redirect: ProcessBuilder.Redirect) {
    /**
     * A pipe that this process reads.
     */
    object Pipe : Stdio(ProcessBuilder.Redirect.PIPE)
}
