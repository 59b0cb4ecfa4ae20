/*
 * Models the conditions of an SSH Match directive, each one implementing its own test in evaluate
 * while matches applies the condition's negation flag on top. Host, ConfigUser and LocalUser
 * compare a value against globs through matches2, so a pattern's own leading "!" inverts
 * independently of that flag. Tag and Network test plain membership. Exec expands tokens in its
 * command, runs it and succeeds only on exit code zero.
 */
package com.welneria.ssh.config2

import com.welneria.framework.platform.StringUtils

/**
 * Conditions that can appear in a `Match` directive.
 *
 * Each condition can be negated.
 */
internal sealed class HostCondition(val negated: Boolean) {

    /** Evaluates this condition against [ctx]. */
    abstract fun evaluate(ctx: MatchContext): Boolean

    /** Evaluates with negation applied. */
    fun matches(ctx: MatchContext): Boolean {
        val result = evaluate(ctx)
        return if (negated) !result else result
    }

    class Host(val patterns: List<String>, negated: Boolean = false) :
        HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean =
            patterns.any { matches2(ctx.hostName, it) }
    }

    class ConfigUser(val users: List<String>, negated: Boolean = false) :
        HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean {
            // A missing "user" option becomes an empty string, which matches only patterns that
            // accept empty input, such as "*".
            val configUser = ctx.options["user"] ?: ""
            return users.any { matches2(configUser, it) }
        }
    }

    class Tag(val tags: List<String>, negated: Boolean = false) :
        HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean =
            tags.any { it in ctx.tags }
    }

    class LocalUser(val users: List<String>, negated: Boolean = false) :
        HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean {
            val localUser = System.getProperty("user.name")
            return users.any { matches2(localUser, it) }
        }
    }

    class Network(val networks: List<String>, negated: Boolean = false) :
        HostCondition(negated) {
        private val localAddresses: List<String> by lazy { collectLocalAddresses() }

        override fun evaluate(ctx: MatchContext): Boolean =
            networks.any { it in localAddresses }

        companion object {
            private fun collectLocalAddresses(): List<String> =
                java.net.NetworkInterface.getNetworkInterfaces()
                    .toList()
                    .flatMap { ni ->
                        ni.interfaceAddresses.mapNotNull { ia ->
                            ia.address?.hostAddress?.let { "$it/${ia.networkPrefixLength}" }
                        }
                    }
        }
    }

    class Exec(val command: String, negated: Boolean = false) :
        HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean {
            val result = try {
                // An undefined ${VAR} makes expand throw MissingEnvException; the catch turns that
                // into -1, so the condition evaluates false.
                val cmd = expand(command, ctx)
                // The command is split into words and started directly, with stderr merged into
                // the stdout stream.
                val p = ProcessBuilder(StringUtils.splitWords(cmd).map { it as String })
                    .redirectErrorStream(true)
                    .start()
                // Reading the output to its end before waitFor keeps the child from blocking on a
                // full pipe; the text is echoed to standard error.
                System.err.println(p.inputReader().use { it.readText() })
                p.waitFor()
                p.exitValue()
            } catch (e: Exception) {
                -1
            }
            return result == 0
        }
    }

    /** `Match all` — always true. */
    class Always(negated: Boolean = false) : HostCondition(negated) {
        override fun evaluate(ctx: MatchContext): Boolean = true
    }
}
