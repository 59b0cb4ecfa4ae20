package com.zendeno.integrations.util

import com.zendeno.platform.Platform
import com.zendeno.integrations.ClientFactory
import com.zendeno.integrations.FileHelper
import com.zendeno.integrations.ide.Diagnostics
import io.matthewnelson.kmp.process.Output
import io.matthewnelson.kmp.process.Process
import io.matthewnelson.kmp.process.changeDir
import java.io.File
import kotlinx.io.files.Path

/*
 * Builds the `-agentpath:` VM option for the ZendeNo agent library found
 * under `bin/<arch>/` of the ZendeNo installation. Inspects the JRE's
 * `java -version` output to decide between 32/64-bit and IBM/HotSpot,
 * and caches the per-JRE detection results through [ClientFactory] so
 * subsequent lookups skip the subprocess.
 */

/** Cache node under which the per-JRE capabilities are stored. */
const val JRES_DIR = "/com/zendeno/jres"

/** Cache key for the cached "is 64-bit" capability probe. */
const val ARCH64_KEY = "arch64"

/** Cache key for the cached "is IBM" capability probe. */
const val IBM_KEY = "ibm"

/**
 * Detect JRE capabilities and return the full `-agentpath:` VM option
 * string for VM port [port], with [configPath] appended after the port
 * parameter. With `unquoted = false` the agent directory is quoted on
 * Windows when it contains a space.
 */
internal suspend fun resolveAgentPathWithFlags(jreDir: String, port: Int, configPath: String = "", unquoted: Boolean = true): String {
    return agentPathTemplate(jreDir, unquoted).withPortParameter(port, configPath)
}

/**
 * Detect JRE capabilities and return the same `-agentpath` arguments as
 * a list of individual VM option strings.
 */
internal suspend fun getAgentArgs(jreDir: String, port: Int, configPath: String = "", unquoted: Boolean = true): List<String> {
    return agentArgsTemplate(jreDir, unquoted).withPortParameters(port, configPath)
}

/**
 * Detect JRE capabilities and return the `-agentpath:` option with its
 * `${PARAM}` placeholder still in place.
 */
internal suspend fun agentPathTemplate(jreDir: String, unquoted: Boolean): String {
    // The ZendeNo home is taken as the parent of the executable directory, so bin/<arch>
    // resolves beside that executable directory.
    val zendenoDir = ZendeNoLocator.resolveExecutableDirectory().parent.toString()
    val platform = ClientFactory.platform()
    val caps = loadJreCapabilities(jreDir)
    val template = agentPathOption(zendenoDir, platform, caps, unquoted)
    // The log shows the template before the port is filled in, so the "${PARAM}" placeholder still
    // appears in it.
    Diagnostics.log { logParameterTemplate(template) }
    return template
}

/**
 * List form of [agentPathTemplate]; the `${PARAM}` placeholder is still
 * in place.
 */
private suspend fun agentArgsTemplate(jreDir: String, unquoted: Boolean): List<String> {
    val zendenoDir = ZendeNoLocator.resolveExecutableDirectory().parent.toString()
    val platform = ClientFactory.platform()
    val caps = loadJreCapabilities(jreDir)
    return agentPathArgs(zendenoDir, platform, caps, unquoted)
}

/**
 * Return the agent option for the ZendeNo installation given by the
 * platform's `ZENDENO_HOME` value.
 */
internal fun agentPathOption(platform: Platform, caps: JreCapabilities, unquoted: Boolean): String =
    agentPathOption(platform.getenv("ZENDENO_HOME"), platform, caps, unquoted)

/**
 * Compute the agent library path inside the ZendeNo installation
 * directory. The `bin/<arch>` directory part is only quoted when
 * `unquoted == false` AND the host OS is Windows AND that part contains
 * a space.
 */
private fun agentLibraryPath(
    zendenoDir: String,
    platform: Platform,
    caps: JreCapabilities,
    unquoted: Boolean,
): String {
    Diagnostics.log { logZendeNoDirectory(zendenoDir) }
    val base = zendenoDir + platform.fileSeparator() + "bin" + platform.fileSeparator() + platform.archDirName(caps.arch64)
    // Quoting covers only the directory part, while the separator and the library name are
    // appended after the closing quote. For example, C:\Program Files\jprofiler\bin\<arch> is
    // quoted before "\<libname>" is added.
    val maybeQuoted = if (!unquoted && ZendeNoLocator.isWindows() && base.contains(' ')) {
        ClientFactory.quote(base)
    } else base
    return maybeQuoted + platform.fileSeparator() + platform.libraryFileName("jprofilerti")
}

/**
 * Return the full `"-agentpath:<path>=${PARAM}"` option string, with the
 * `-Xshareclasses:none` workaround appended when the JRE is IBM.
 */
internal fun agentPathOption(zendenoDir: String, platform: Platform, caps: JreCapabilities, unquoted: Boolean): String {
    val agentPath = agentLibraryPath(zendenoDir, platform, caps, unquoted)
    val sb = StringBuilder()
    // The whole option is wrapped in double quotes so it stays a single token when the string is
    // split later. The list form in agentPathArgs leaves these quotes out.
    sb.append('"')
    sb.append("-agentpath:").append(agentPath).append('=').append("${'$'}{PARAM}")
    sb.append('"')
    if (caps.ibm) {
        // This is appended after the closing quote, so it stays a separate option in the same
        // string.
        sb.append(" -Xshareclasses:none")
    }
    return sb.toString()
}

/**
 * Return the `-agentpath` arguments as a list (one element for the
 * template option, plus a second one for `-Xshareclasses:none` when the
 * JRE is IBM).
 */
private fun agentPathArgs(zendenoDir: String, platform: Platform, caps: JreCapabilities, unquoted: Boolean): List<String> {
    val agentPath = agentLibraryPath(zendenoDir, platform, caps, unquoted)
    val sb = StringBuilder()
    sb.append("-agentpath:").append(agentPath).append('=').append("${'$'}{PARAM}")
    val arrayList = mutableListOf<String>()
    arrayList.add(sb.toString())
    if (caps.ibm) {
        // On IBM JREs the workaround option becomes its own list element, placed after the agent
        // option.
        arrayList.add("-Xshareclasses:none")
    }
    return arrayList
}

/**
 * Replace the first `${PARAM}` placeholder of an agent option template
 * with `port=<port>` followed by [configPath].
 */
internal fun String.withPortParameter(port: Int, configPath: String = ""): String {
    // Only the first "${PARAM}" is replaced. configPath is appended verbatim, so it must carry its
    // own separator. For example, port 8849 with an empty configPath gives "port=8849".
    return replaceFirst("${'$'}{PARAM}", "port=$port$configPath")
}

/**
 * Map [withPortParameter] over a list of option strings.
 */
private fun List<String>.withPortParameters(port: Int, configPath: String = ""): List<String> {
    return this.map { it.withPortParameter(port, configPath) }
}

/**
 * Inspect the JRE in [jreDir] and return its arch64 / IBM capabilities.
 * Reads cached values when both are available; otherwise runs `java
 * -version` of that JRE, parses the banner and stores the results in
 * the cache.
 */
private suspend fun loadJreCapabilities(jreDir: String): JreCapabilities {
    // Each JRE directory gets its own cache node, so two JREs never share results. For example,
    // "C:\jdk\17" becomes "/com/zendeno/jres/C:#jdk#17".
    val cachePath = "$JRES_DIR/${jreDir.toCacheKey()}"
    val arch64: Boolean? = cachePath.cachedCapability(ARCH64_KEY)
    Diagnostics.log { logCachedArch64(arch64) }
    val ibm: Boolean? = cachePath.cachedCapability(IBM_KEY)
    Diagnostics.log { logCachedIbm(ibm) }
    // The probe is skipped only when both keys are cached. If just one is present, both are probed
    // again and both are rewritten, so the two values never come from different runs.
    if (arch64 != null && ibm != null) {
        return JreCapabilities(arch64, ibm)
    }
    val probe = probeJavaRuntime(jreDir)
    // Both results are stored even though only one may have been missing, which keeps the cached
    // pair consistent.
    ClientFactory.storeCapability(cachePath, ARCH64_KEY, probe.arch64)
    ClientFactory.storeCapability(cachePath, IBM_KEY, probe.ibm)
    return probe
}

/**
 * Read a single boolean capability out of [ClientFactory]'s cache and
 * return it, or `null` if the key has not been populated yet.
 */
private suspend fun String.cachedCapability(key: String): Boolean? {
    // The hasCacheEntry check is what tells a missing key apart from a stored false. The
    // defaultValue is only reached when an entry exists.
    return if (ClientFactory.hasCacheEntry(this, key)) ClientFactory.readCacheEntry(this, key, defaultValue = false) else null
}

// Replace path separators with '#' so the directory can be used as a cache key
private fun String.toCacheKey(): String =
    replace('\\', '#').replace('/', '#')

/**
 * Run the matching `java -version` and derive arch64 / IBM detection
 * from its lower-cased banner via substring match against `"64-bit"`
 * and `"ibm"`/`"openj9"`.
 */
private fun probeJavaRuntime(jreDir: String): JreCapabilities {
    val java = findJavaExecutable(jreDir)
    Diagnostics.log { logExecutingVersionCheck(java) }
    // The process runs with jreDir as its working directory, and the timeout set in
    // configureTimeout limits how long it can hang.
    val result = Process.Builder(java)
        .args("-version")
        .changeDir(File(jreDir))
        .output { configureTimeout() }
    // stderr comes first because `java -version` writes its banner to stderr. Lower-casing lets
    // "64-Bit", "IBM" and "OpenJ9" match in any case, and an empty banner yields arch64 = false
    // and ibm = false.
    val banner = (result.stderr + result.stdout).lowercase()
    Diagnostics.log { logJavaVersionOutput(jreDir, banner) }
    // "64-bit" is a plain substring match. A banner that never mentions it is treated as 32-bit.
    val arch64 = banner.contains("64-bit")
    val ibm = banner.contains("ibm") || banner.contains("openj9")
    return JreCapabilities(arch64 = arch64, ibm = ibm)
}

/** Locate the java executable: prefer `<jre>/jre/bin/java`, fallback to `<jre>/bin/java`. */
private fun findJavaExecutable(jreDir: String): String {
    // The JDK layout, with a nested jre, is checked first. The bin/java path is returned without
    // checking that it exists, so a missing java only surfaces when the process is started.
    val base = Path(jreDir, "jre/bin/java")
    val java = if (FileHelper.exists(base)) {
        base
    } else {
        Path(jreDir, "bin/java")
    }
    return java.toString()
}

/**
 * [resolveAgentPathWithFlags] with the default `unquoted` value.
 */
internal suspend fun resolveAgentPathForPort(jreDir: String, port: Int, configPath: String): String = resolveAgentPathWithFlags(jreDir, port, configPath)

/**
 * [resolveAgentPathWithFlags] with an empty config suffix and the
 * default `unquoted` value.
 */
internal suspend fun resolveAgentPath(jreDir: String, port: Int): String = resolveAgentPathWithFlags(jreDir, port)

/**
 * [getAgentArgs] with the default `unquoted` value.
 */
internal suspend fun resolveAgentArgsForPort(jreDir: String, port: Int, configPath: String): List<String> = getAgentArgs(jreDir, port, configPath)

/**
 * [getAgentArgs] with an empty config suffix and the default
 * `unquoted` value.
 */
internal suspend fun resolveAgentArgs(jreDir: String, port: Int): List<String> = getAgentArgs(jreDir, port)

/**
 * [withPortParameter] with an empty config suffix.
 */
internal fun String.withDefaultPortParameter(port: Int): String =
    withPortParameter(port)

private fun logParameterTemplate(template: String) = "Parameters template: $template"
private fun logZendeNoDirectory(zendenoDir: String) = "ZendeNo directory: $zendenoDir "
private fun logCachedArch64(arch64: Boolean?) = "Cached arch64: $arch64"
private fun logCachedIbm(ibm: Boolean?) = "Cached IBM: $ibm"
private fun logExecutingVersionCheck(java: String) = "Executing $java -version"
private fun Output.Options.Builder.configureTimeout() {
    // The 5000 ms limit keeps an unresponsive java from blocking capability detection
    // indefinitely.
    timeoutMillis = 5000
}
private fun logJavaVersionOutput(jreDir: String, banner: String) = "Java version output for $jreDir: $banner"
