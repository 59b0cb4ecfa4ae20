/*
 * Builds the JVM -agentpath option that loads the native agent library from the ZendeNo bin
 * directory, either as one quoted string or as a list of separate arguments, each carrying a
 * ${PARAM} placeholder that is later replaced by the port and user parameters. The library's
 * platform subdirectory depends on the project's Java runtime: whether it reports 64-bit and
 * whether it is IBM or OpenJ9. That is learned by running java -version in the project directory,
 * and the two flags are cached per project under a preferences node. IBM runtimes also get
 * -Xshareclasses:none.
 */
package com.zendeno.integrations.util

import com.zendeno.config.ZendeNoConfig
import com.zendeno.integrations.ClientFactory
import com.zendeno.integrations.SystemUtils
import com.zendeno.integrations.websocket.DebugLog
import io.matthewnelson.kmp.process.Process
import io.matthewnelson.kmp.process.changeDir
import java.io.File
import java.util.Locale
import kotlinx.io.files.Path

const val ARCH64 = "arch64"
const val IBM = "ibm"
/**
 * Root node for the per-project cache; the project directory is appended with its path separators
 * encoded.
 */
const val JRES_NODE = "/com/zendeno/jres"

@JvmOverloads
suspend fun buildAgentParameters(projectDir: String, port: Int, userParams: String = "", quoted: Boolean = true): String =
    buildParametersFromTemplate(buildAgentPath(projectDir, quoted), port, userParams)

@JvmOverloads
suspend fun buildAgentArguments(projectDir: String, port: Int, userParams: String = "", quoted: Boolean = true): List<String> =
    buildParametersFromTemplates(builderAgentArgs(projectDir, quoted), port, userParams)

suspend fun buildAgentPath(projectDir: String, quoted: Boolean): String {
    // The parent of the installation path is taken as the ZendeNo home directory.
    val zendenoDir = Platform.installationPath().parent.toString()
    val config = ClientFactory.currentConfig()
    val javaInfo = getJavaInfo(projectDir)
    val param = getAgentOption(zendenoDir, config, javaInfo, quoted)
    DebugLog.logger().invoke { "Parameters template: $param" }
    return param
}

/**
 * Same steps as buildAgentPath, but yields separate arguments for callers that pass an argument
 * list instead of one command-line string.
 */
private suspend fun builderAgentArgs(projectDir: String, quoted: Boolean): List<String> {
    val zendenoDir = Platform.installationPath().parent.toString()
    val config = ClientFactory.currentConfig()
    val javaInfo = getJavaInfo(projectDir)
    return getAgentOptions(zendenoDir, config, javaInfo, quoted)
}

/**
 * Takes the home directory from the ZENDENO_HOME config variable rather than from the parent of
 * the installation path.
 */
fun getAgentOption(config: ZendeNoConfig, javaInfo: JavaRuntimeInfo, quoted: Boolean): String =
    getAgentOption(config.variable("ZENDENO_HOME"), config, javaInfo, quoted)

// Windows paths containing spaces are converted to their short form when the agent path is not quoted
private fun appendAgentPath(quoted: Boolean, zendenoDir: String) =
    if (!quoted && Platform.isWindows() && zendenoDir.contains(' ')) {
        ClientFactory.shortPath(zendenoDir)
    } else {
        zendenoDir
    }

private fun agentLibraryPath(quoted: Boolean, zendenoDir: String, config: ZendeNoConfig, javaInfo: JavaRuntimeInfo): String {
    DebugLog.logger().invoke { "ZendeNo directory: $zendenoDir " }
    // Only the directory part (home/bin/<platform dir>) goes through short-path conversion; the
    // library file name is appended afterwards.
    return appendAgentPath(quoted, zendenoDir + config.fileSeparator() + "bin" + config.fileSeparator() + config.platformDir(javaInfo.java)) + config.fileSeparator() + config.libraryFileName("jprofilerti")
}

fun getAgentOption(zendenoDir: String, config: ZendeNoConfig, javaInfo: JavaRuntimeInfo, quoted: Boolean): String {
    // The option is always wrapped in double quotes; the quoted flag only decides whether a
    // Windows path with spaces is shortened.
    val param = "\"-agentpath:" + agentLibraryPath(quoted, zendenoDir, config, javaInfo) + "=\${PARAM}\"" + if (javaInfo.isIbm) " -Xshareclasses:none" else ""
    return param
}

private fun getAgentOptions(zendenoDir: String, config: ZendeNoConfig, javaInfo: JavaRuntimeInfo, quoted: Boolean) =
    listOf("-agentpath:" + agentLibraryPath(quoted, zendenoDir, config, javaInfo) + "=\${PARAM}") + if (javaInfo.isIbm) listOf("-Xshareclasses:none") else emptyList()

@JvmOverloads
fun buildParametersFromTemplate(param: String, port: Int, userPort: String = ""): String {
    // Only the first placeholder is replaced, literally rather than as a regex. userPort follows
    // the port with no separator, so port 8849 and ",x" give "port=8849,x".
    val newParam = param.replaceFirst("\${PARAM}", "port=$port$userPort")
    return newParam
}

private fun buildParametersFromTemplates(templates: List<String>, port: Int, userPort: String = ""): List<String> =
    templates.map { buildParametersFromTemplate(it, port, userPort) }

private suspend fun getJavaInfo(projectDir: String): JavaRuntimeInfo {
    val node = "$JRES_NODE/${encodePathSeparators(projectDir)}"
    val cachedArch64 = readCachedFlag(node, ARCH64)
    DebugLog.logger().invoke { "Cached arch64: $cachedArch64" }
    val cachedIbm = readCachedFlag(node, IBM)
    DebugLog.logger().invoke { "Cached IBM: $cachedIbm" }
    // Both flags must be cached; if either is missing, java -version runs again and both are
    // overwritten.
    if (cachedArch64 != null && cachedIbm != null) {
        return JavaRuntimeInfo(java = cachedArch64, isIbm = cachedIbm)
    }
    return executeJavaVersion(projectDir).also {
        ClientFactory.putBoolean(node, ARCH64, it.java)
        ClientFactory.putBoolean(node, IBM, it.isIbm)
    }
}

// Returns null when no value is stored for the key
private suspend fun readCachedFlag(node: String, key: String): Boolean? {
    // This check is needed because getBoolean returns the default false, which could not be told
    // apart from a stored false.
    if (!ClientFactory.hasValue(node, key)) return null
    return ClientFactory.getBoolean(node, key, false)
}

private fun encodePathSeparators(path: String): String {
    // For example, C:\work/app becomes C:#work#app, keeping the path a single node name.
    val encodePath = path.replace('\\', '#').replace('/', '#')
    return encodePath
}

private fun executeJavaVersion(zendenoDir: String): JavaRuntimeInfo {
    val javaExecutable = findExecution(zendenoDir)
    DebugLog.logger().invoke { "Executing $javaExecutable -version" }
    // The parameter named zendenoDir receives the project directory, so the runtime found there
    // and the working directory are the project's.
    val builder = Process.Builder(javaExecutable).args("-version").changeDir(File(zendenoDir))
    // 创建进程并获取输出结果
    val output = builder.output { timeoutMillis = 5000 }
    // java -version usually prints to stderr, so both streams are joined and lowercased before the
    // substring checks.
    val lowerCaseTrim = (output.stderr + output.stdout).lowercase(Locale.ROOT)
    DebugLog.logger().invoke { "Java version output for $zendenoDir: $lowerCaseTrim" }
    val componentInfo = JavaRuntimeInfo(java = lowerCaseTrim.contains("64-bit"), isIbm = lowerCaseTrim.contains("ibm") || lowerCaseTrim.contains("openj9"))
    return componentInfo
}

private fun findExecution(zendenoDir: String): String {
    val resolve = Path(zendenoDir, "jre/bin/java")
    // jre/bin/java is preferred when it exists; the bin/java fallback is not checked.
    val executable = resolve.takeIf(SystemUtils::exists) ?: Path(zendenoDir, "bin/java")
    return executable.toString()
}
