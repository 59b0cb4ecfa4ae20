package com.welneria.ssh.config2

import java.io.InputStreamReader
import java.net.InetAddress

// ---------------------------------------------------------------------------
// Pattern matching
// ---------------------------------------------------------------------------

private val userId: String by lazy {
    currentUid()
}

private fun currentUid(): String {
    val proc = ProcessBuilder("id", "-u").start()
    // An unreadable or non-numeric output falls back to uid 0.
    val uid = InputStreamReader(proc.inputStream).use { it.readText().trim() }.toIntOrNull() ?: 0
    return uid.toString()
}

/**
 * Expands SSH percent-tokens (`%n`, `%h`, `%p`, `%r`, `%u`, `%l`, `%L`, `%d`, `%i`, `%j`, `%k`, `%%`)
 * in [input] using values from [ctx].
 */
private fun expandTokens(input: String, ctx: MatchContext): String {
    // Each "%" consumes the next character, so "%%h" becomes a literal "%h" rather than expanding
    // h. Unknown tokens are left unchanged.
    val afterTokens = """%(.)""".toRegex().replace(input) { m ->
        when (m.groupValues[1][0]) {
            '%' -> "%"
            'n' -> ctx.hostName
            'h' -> ctx.hostName
            'p' -> ctx.options["port"] ?: ""
            'r' -> ctx.options["user"] ?: ""
            'u' -> System.getProperty("user.name")
            'l' -> InetAddress.getLocalHost().canonicalHostName ?: "localhost.localdomain"
            'L' -> InetAddress.getLocalHost().hostName ?: "localhost"
            'd' -> System.getProperty("user.home")
            'i' -> userId
            'j' -> ctx.options["proxyjump"] ?: ""
            'k' -> ctx.options["hostkeyalias"] ?: ""
            else -> m.value
        }
    }
    // Environment expansion runs after tokens, so a token value containing "${X}" is expanded too;
    // an undefined variable throws MissingEnvException.
    return expandEnvVars(afterTokens).expandTilde()
}

/** Expands environment variable references of the form `${VAR}`. */
private fun expandEnvVars(input: String): String =
    """\$\{(\w+)}""".toRegex().replace(input) { m ->
        val name = m.groupValues[1]
        // Only word characters are accepted in names; "${A-B}" is left as written.
        System.getenv(name) ?: throw MissingEnvException(name)
    }

/** Expands a leading `~` to the user's home directory. */
private fun String.expandTilde(): String =
    if (startsWith("~")) System.getProperty("user.home") + substring(1) else this

/** Public entry point for token expansion used by other files. */
internal fun expand(value: String, ctx: MatchContext): String =
    expandTokens(value, ctx)

/**
 * Matches [value] against an SSH glob [pattern].
 *
 * Supports `*` (any sequence) and `?` (single char).
 * A leading `!` negates the result.
 *
 * @param value The value to test.
 * @param pattern The SSH glob pattern, optionally prefixed with `!`.
 * @return `true` if [value] matches [pattern].
 */
internal fun matches2(value: String, pattern: String): Boolean {
    // A leading "!" inverts this single pattern; with any(), one negated pattern makes most other
    // values match.
    val negated = pattern.startsWith("!")
    val raw = if (negated) pattern.substring(1) else pattern
    // Only dots are escaped; other regex metacharacters in the pattern keep their regex meaning.
    val regex = raw
        .replace(".", "\\.")
        .replace("*", ".*")
        .replace("?", ".")
    // Anchored and case-insensitive, so "*.Example.com" matches "a.example.com" but not
    // "a.example.com.x".
    val matched = Regex("^$regex$", RegexOption.IGNORE_CASE).matches(value)
    return if (negated) !matched else matched
}

fun flushSession() {
    val current = SshConfig.load()
    current?.printSummary()
}

fun main(args: Array<String>) {
    flushSession()
}
