// Stand-in for kmp-process (io.matthewnelson.kmp-process, not served for the JVM): only what the project calls.
package io.matthewnelson.kmp.process

/**
 * What a process run by [Process.Builder.output] wrote to its standard output and error.
 */
class Output internal constructor(
    val stdout: String,
    val stderr: String,
) {
    class Options private constructor() {
        class Builder internal constructor() {
            /**
             * How long to wait for the process before it is destroyed.
             */
            var timeoutMillis: Int = 250
        }
    }
}
