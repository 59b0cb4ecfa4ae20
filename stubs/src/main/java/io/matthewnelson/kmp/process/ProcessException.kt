// Stand-in for kmp-process (io.matthewnelson.kmp-process, not served for the JVM): only what the project calls.
package io.matthewnelson.kmp.process

/**
 * An error raised while handling the output of a spawned process; [context] tells where.
 */
class ProcessException(val context: String, cause: Throwable) : Exception(context, cause)
