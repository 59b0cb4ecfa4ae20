/*
 * Parses OpenSSH-style client config files into Host and Match blocks plus global options, and
 * works out the effective settings for one host. parseFile reads a file line by line and groups
 * keyword/value pairs under the current Host or Match directive. It recurses into Include targets
 * and hands each finished group to addBlock. resolveHost then walks the stored blocks in list
 * order and then the globals, writing through putIfAbsent so the first value for a key wins. The
 * tag set that Host blocks fill is the same set given to the MatchContext, and it is filled before
 * any Match block is tested.
 */
package com.welneria.ssh.config2

import com.welneria.framework.platform.StringUtils
import com.install4j.api.Util
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.listDirectoryEntries

class SshConfig {

    /**
     * Blocks in the order they were parsed. When load reads two files, the first file's blocks
     * come first and so take precedence during resolution.
     */
    private val blocks: MutableList<ConfigBlock> = mutableListOf()
    /**
     * Options that appear before any Host or Match line. A repeated keyword, even from a later
     * file, overwrites the earlier value here.
     */
    private val globalOptions: MutableMap<String, String> = linkedMapOf()

    /** Concrete (non-glob) host patterns, in the order they appear in the config. */
    fun listConcreteHosts(): List<String> = blocks
        .filterIsInstance<HostBlock>()
        .flatMap { it.patterns.filterNot { p -> "*" in p || "?" in p } }
        .distinct()

    /**
     * Resolves the effective options for [host]: Host blocks are considered first,
     * then Match blocks, then global options; the first value obtained for a key wins.
     */
    fun resolveHost(host: String): Map<String, String> = buildMap {
        // Only a literal pattern equal to host counts here. For example, `Host web*` never selects
        // a block for "web1", so hostName falls back to the argument itself.
        val hostBlock = blocks.filterIsInstance<HostBlock>()
            .firstOrNull { host in it.patterns }
        val hostName = hostBlock?.settings?.get(SshConfig.HOSTNAME) ?: host
        val tags = LinkedHashSet<String>()
        // The builder map and the tag set are both shared with the MatchContext, so Match
        // conditions evaluated later see whatever the Host pass already put in them.
        collectOptions(this, hostBlock, MatchContext(this, tags, hostName), tags)
    }

    private fun collectOptions(
        options: MutableMap<String, String>,
        hostBlock: HostBlock?,
        matchContext: MatchContext,
        tags: MutableSet<String>,
    ) {
        // Host blocks are matched against hostName, the HostName value found above, as well as by
        // identity with the block found for the alias. Every block that qualifies contributes, in
        // list order.
        blocks.filterIsInstance<HostBlock>().forEach { hb ->
            if (hb == hostBlock || hb.patterns.any { matches2(matchContext.hostName, it) }) {
                // A "tag" entry is collected into the tag set rather than into the options, so it
                // never shows up in the resolved map.
                hb.settings.forEach { (key, value) ->
                    when (key) {
                        "tag" -> tags.add(value)
                        else -> options.putOption(key, value, matchContext)
                    }
                }
            }
        }

        // A Match block with no conditions passes all() and always applies.
        blocks.filterIsInstance<MatchBlock>().forEach { mb ->
            if (mb.conditions.all { cond -> cond.matches(matchContext) }) {
                mb.settings.forEach { (key, value) ->
                    options.putOption(key, value, matchContext)
                }
            }
        }

        // Globals are applied last, so they only fill keys that no Host or Match block supplied.
        globalOptions.forEach { (key, value) ->
            options.putOption(key, value, matchContext)
        }
    }

    private fun MutableMap<String, String>.putOption(key: String, value: String, matchContext: MatchContext) {
        try {
            // putIfAbsent is what makes the earliest source win: a key already set by an earlier
            // block is never replaced.
            putIfAbsent(key, expand(value, matchContext))
        } catch (e: MissingEnvException) {
            // options whose value cannot be expanded are skipped
        }
    }

    /** Prints a summary of the parsed configuration. */
    fun printSummary() {
        // Each concrete host in the summary is resolved separately through resolveHost.
        println("${listConcreteHosts().size} concrete hosts:")
        println(describe())
    }

    fun describe(): String = buildString {
        listConcreteHosts().forEach { host ->
            val cfg = resolveHost(host)
              this.appendLine("Host: $host")
            cfg.forEach { (key, value) ->
                 this.appendLine("  $key: $value")
            }

            // The blank line separates hosts; the trimEnd below removes the one left after the
            // last host.
            this.appendLine()
        }
    }.trimEnd()

    private fun parseFile(
        path: Path,
        directive: Directive? = null,
        currentOptions: MutableMap<String, String> = LinkedHashMap(),
    ) {
        if (!Files.exists(path)) return

        // Shadows the parameter so a Host or Match line can start a fresh map without changing the
        // caller's.
        var currentOptions = currentOptions
        var currentDirective: Directive? = directive
        Files.newBufferedReader(path, Charsets.UTF_8).use { reader ->
            reader.lineSequence().forEach {
                val line = it.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach

                // Splits only at the first run of whitespace. For example, "Host a b" gives
                // keyword "host" and value "a b"; a bare keyword with no value is skipped.
                val parts = line.split(Regex("\\s+"), 2)
                if (parts.size <= 1) return@forEach

                // Keywords are lowercased, but values keep their case.
                val keyword = parts[0].lowercase()
                val value = parts[1]
                when (keyword) {
                    "host", "match" -> {
                        // A new Host or Match line closes the previous directive, storing its
                        // options as a block before starting an empty map.
                        currentDirective?.apply {
                            addBlock(this, currentOptions)
                            currentOptions = linkedMapOf()
                        }
                        currentDirective = Directive(keyword, value)
                    }

                    "include" -> {
                        // Each whitespace-separated pattern is expanded separately, and matching
                        // files are parsed in sorted order.
                        value.split(Regex("\\s+")).forEach { includePattern ->
                            includeFiles(includePattern, path).forEach { file ->
                                if (currentDirective == null) {
                                    parseFile(file)
                                } else {
                                    // The included file writes into the same map object, so its
                                    // lines before its own first Host or Match become options of
                                    // the enclosing block.
                                    parseFile(file, currentDirective, currentOptions)
                                }
                            }
                        }
                    }

                    else -> if (currentDirective == null) {
                        // Within one scope, a repeated keyword keeps its last value.
                        globalOptions[keyword] = value
                    } else {
                        currentOptions[keyword] = value
                    }
                }
            }
        }
        // Flushes the directive still open at end of file; without this, the last block would be
        // lost.
        currentDirective?.apply { addBlock(this, currentOptions) }
    }

    private fun addBlock(directive: Directive, options: MutableMap<String, String>) {
        try {
            // A malformed Match spec throws ConfigException from parseCriteria. The message is
            // printed and the whole block is dropped, while parsing continues.
            val block = when (directive.keyword) {
                "host" -> HostBlock(directive.pattern.split(Regex("\\s+")), options)
                "match" -> MatchBlock(parseCriteria(directive.pattern), options)
                else -> error(directive.keyword)
            }
            blocks.add(block)
        } catch (e: ConfigException) {
            println(e.message)
        }
    }

    private fun parseCriteria(spec: String): List<HostCondition> {
        val conditions = mutableListOf<HostCondition>()
        // The final, canonical and all tokens take no argument. Every other known criterion
        // consumes the next token.
        val tokens = StringUtils.splitWords(spec).map { (it as String).trim() }
        val negatedUsable = listOf("final", "canonical")
        var i = 0
        while (i < tokens.size) {
            val rawToken = tokens[i]
            val negate = rawToken.startsWith("!")
            val token = if (negate) rawToken.substring(1) else rawToken
            // These words are skipped, with or without "!". The comparison here uses the token's
            // original case.
            if (token in negatedUsable)  {
                i++
                continue
            }
            // Each ++i moves to the argument, and the i++ after the when moves past it. For
            // example, tokens [host, a,b, !user, root] give Host([a, b], false) and then
            // ConfigUser([root], true).
            val condition = when (token.lowercase()) {
                "host" -> HostCondition.Host(splitArgumentAt(tokens, token, ++i), negate)
                "originalhost" -> HostCondition.Host(splitArgumentAt(tokens, token, ++i), negate)
                "user" -> HostCondition.ConfigUser(splitArgumentAt(tokens, token, ++i), negate)
                "tagged" -> HostCondition.Tag(splitArgumentAt(tokens, token, ++i), negate)
                "localuser" -> HostCondition.LocalUser(splitArgumentAt(tokens, token, ++i), negate)
                "localnetwork" -> HostCondition.Network(splitArgumentAt(tokens, token, ++i), negate)
                "all" -> HostCondition.Always(negate)
                "exec" -> HostCondition.Exec(argumentAt(tokens, token, ++i), negate)
                else -> throw ConfigException("Unknown criteria '$token'")
            }
            conditions += condition
            i++
        }
        return conditions
    }

    private fun checkArgument(i: Int, keyword: String, tokens: List<String>) {
        // Fires when a criterion is the last token, as in "Match host".
        if (tokens.size <= i) throw ConfigException("Expected arguments after '$keyword'")
    }

    private fun argumentAt(tokens: List<String>, keyword: String, i: Int): String {
        checkArgument(i, keyword, tokens)
        return tokens[i]
    }

    /**
     * Comma lists become separate entries; "exec" uses argumentAt instead, so its command stays
     * whole.
     */
    private fun splitArgumentAt(tokens: List<String>, keyword: String, i: Int): List<String> =
        argumentAt(tokens, keyword, i).split(",")

    private fun includeFiles(pattern: String, base: Path): List<Path> {
        val expandedPattern = expandHome(pattern)
        // Absolute patterns search their own parent directory, while relative ones search the
        // directory of the including file.
        val dirPath = if (File(expandedPattern).isAbsolute)
            File(expandedPattern).parentFile?.toPath()
        else base.parent
        // A missing directory yields no files rather than an error.
        val dir = dirPath?.takeIf { it.exists() } ?: return emptyList()
        val globPattern = if (File(expandedPattern).isAbsolute)
            File(expandedPattern).invariantSeparatorsPath
        else "${dir.invariantSeparatorsPathString}/$expandedPattern"
        val glob = dir.fileSystem.getPathMatcher("glob:$globPattern")
        // Only the directory's immediate entries are listed and tested against the glob;
        // subdirectories are not walked.
        return dir.listDirectoryEntries().filter { glob.matches(it) }.sorted()
    }

    private fun expandHome(pattern: String): String = when {
        // Only a leading "~" is replaced with the home directory from user.home.
        pattern.startsWith("~") -> pattern.replaceFirst("~", homeDir.toString())
        else -> pattern
    }

    private class Directive(val keyword: String, val pattern: String)

    private class ConfigException(message: String) : Exception(message)

    companion object {
        const val HOSTNAME = "hostname"
        const val USER = "user"
        const val PORT = "port"
        const val PROXY_JUMP = "proxyjump"
        private val homeDir = Paths.get(System.getProperty("user.home"))
        private val userConfigPath = homeDir.resolve(".ssh/config")

        /**
         * Loads the system ssh config file (if present) and the user's ssh config
         * file; returns null if neither of them exists.
         */
        @JvmStatic
        fun load(): SshConfig? {
            // This is the ssh_config file in the system directory, not a file in the user's home.
            val sshDotDirUserConfigFile = userConfigFile()
            val userExists = sshDotDirUserConfigFile != null && Files.exists(sshDotDirUserConfigFile)
            val userSshExists = Files.exists(userConfigPath)
            // Returns null only when both files are absent; otherwise each existing file is
            // parsed, and parseFile skips the missing one.
            if (!userExists && !userSshExists) return null

            val toReturn = SshConfig()
            // The system file is parsed before the user file, so its blocks take precedence during
            // resolution, while the user file's globals overwrite the system file's.
            if (sshDotDirUserConfigFile != null) toReturn.parseFile(sshDotDirUserConfigFile)
            toReturn.parseFile(userConfigPath)
            return toReturn
        }

        @JvmStatic
        fun load(path: Path): SshConfig = SshConfig().apply { parseFile(path) }

        @JvmStatic
        fun defaultConfigFiles(): List<Path> = listOfNotNull(userConfigPath, userConfigFile())

        private fun userConfigFile(): Path? {
            val sshDotDir = systemConfigDir() ?: return null
            return sshDotDir.resolve(Paths.get("ssh_config"))
        }

        private fun systemConfigDir(): Path? {
            return if (Util.isWindows()) {
                // If ProgramData is unset on Windows, there is no system directory.
                val programData = System.getenv("ProgramData") ?: return null
                return Paths.get(programData).resolve("ssh")
            } else {
                val s = "/usr/local/etc/ssh"
                val first = Paths.get(s)
                val secondChoice = Paths.get("/etc/ssh")
                // Prefers /usr/local/etc/ssh when it exists; /etc/ssh is returned without an
                // existence check.
                if (Files.exists(first)) first else secondChoice
            }
        }
    }

}
