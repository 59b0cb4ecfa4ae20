/*
 * Builds the JVM options that load the jprofilerti agent library, either as one quoted string or
 * as a list of separate arguments. The library path is made from a home directory, a bin
 * subdirectory variant picked by the target JVM's bitness, and the platform's library file name. A
 * "${PARAM}" placeholder after "=" is later replaced with "port=<port>" plus any extra parameter
 * text. The target JVM's 64-bit and IBM flags are read from a Preferences node for its home; "java
 * -version" runs only when a flag is missing, and both results are then stored.
 */
package com.zendeno.integrations.agent

import com.welneria.framework.archive.ProcessOutputGobbler
import com.zendeno.integrations.util.CommandLineQuoter
import com.zendeno.probe.Platform
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

const val arch64Key = "arch64"

const val ibmKey = "ibm"

/**
 * For example, port 8849 with portParam ",nowait" turns the placeholder into "port=8849,nowait".
 */
fun agentPath(jpHome: String, port: Int, portParam: String = "", emptyIfPortAndParamEmpty: Boolean = true): String {
    return replacePortPlaceholder(agentPathFromHome(jpHome, emptyIfPortAndParamEmpty), port, portParam)
}

fun agentArgs(jpHome: String, port: Int, extraParams: String = "", emptyIfPortAndParamEmpty: Boolean = true): List<String> {
    return replacePortPlaceholders(agentArgsFromHome(jpHome, emptyIfPortAndParamEmpty), port, extraParams)
} 

/**
 * The library directory comes from the parent of the running executable's directory, not from
 * jpHome; jpHome only chooses whose JVM features are used.
 */
fun agentPathFromHome(jpHome: String, emptyIfPortAndParamEmpty: Boolean): String {
    val processJpHome = Host.getExecutableDir().parentFile.canonicalPath
    val platform = Platform.current()
    return agentOption(
        processJpHome, platform, 
        cachedJvmFeatures(jpHome),
        emptyIfPortAndParamEmpty
    )
} 

private fun agentArgsFromHome(jpHome: String, emptyIfPortAndParamEmpty: Boolean): List<String> {
    val processJpHome = Host.getExecutableDir().parentFile.canonicalPath
    val platform = Platform.current()
    return agentOptions(
        processJpHome, platform,
        cachedJvmFeatures(jpHome),
        emptyIfPortAndParamEmpty
    ) 
}

/**
 * Uses an environment variable reference instead of a resolved path, so the shell expands
 * ZENDENO_HOME when the command runs.
 */
fun agentPathFromEnv(platform: Platform, jvmFeatures: com.zendeno.integrations.agent.JvmFeatures, emptyIfPortAndParamEmpty: Boolean): String {
    return agentOption(
        platform.envVarRef("ZENDENO_HOME"), platform, 
        jvmFeatures, emptyIfPortAndParamEmpty
    ) 
}
 
/**
 * A path is quoted only when all three hold: emptyIfPortAndParamEmpty is false, the host (not the
 * target platform) is Windows, and the path contains a space.
 */
private fun quotePathIfNeeded(emptyIfPortAndParamEmpty: Boolean, path: String): String =
  if (!emptyIfPortAndParamEmpty && Host.isWindows() && path.contains(' ')) {
      CommandLineQuoter.quote(path)
  } else {
      path
  }
 
/**
 * Produces "<home><sep>bin<sep><variant><sep><library file>", with the variant chosen by the
 * 64-bit flag.
 */
private fun agentLibraryPath(emptyIfPortAndParamEmpty: Boolean, jpHome: String, platform: Platform, jvmFeatures: com.zendeno.integrations.agent.JvmFeatures): String {
    val sb = StringBuilder(jpHome)
    sb.append(platform.fileSeparator())
    sb.append("bin")
    sb.append(platform.fileSeparator())
    sb.append(platform.getNameVariant(jvmFeatures.isArch64))

    val libraryName = platform.toLibraryFileName("jprofilerti")
    // only the directory part is quoted, the library file name is appended afterwards
    return quotePathIfNeeded(emptyIfPortAndParamEmpty, sb.toString()) + platform.fileSeparator() + libraryName
}
 
fun agentOption(jpHome: String, platform: Platform, jvmFeatures: com.zendeno.integrations.agent.JvmFeatures, emptyIfPortAndParamEmpty: Boolean): String {
    // The whole -agentpath option is wrapped in double quotes because it is one string, while
    // -Xshareclasses:none for IBM JVMs goes outside the quotes.
    return "\"-agentpath:" + agentLibraryPath(emptyIfPortAndParamEmpty, jpHome, platform, jvmFeatures) + "=" + "\${PARAM}" + "\"" + (if (jvmFeatures.isIbm) " -Xshareclasses:none" else "")
}

private fun agentOptions(jpHome: String, platform: Platform, jvmFeatures: com.zendeno.integrations.agent.JvmFeatures, emptyIfPortAndParamEmpty: Boolean): List<String> {
    // No outer quotes are added here, because each list element is passed as its own argument.
    return listOf("-agentpath:" + agentLibraryPath(emptyIfPortAndParamEmpty, jpHome, platform, jvmFeatures) + "=" + "\${PARAM}") + (if (jvmFeatures.isIbm) listOf("-Xshareclasses:none") else emptyList())
}
 
fun replacePortPlaceholder(arg: String, port: Int, portParam: String = ""): String {
    // Only the first "${PARAM}" is replaced, and portParam is appended right after the port with
    // no separator in between.
    return arg.replaceFirst("\\\$\\{PARAM}".toRegex(), "port=$port$portParam")
}

private fun replacePortPlaceholders(args: List<String>, port: Int, portParam: String = ""): List<String> {
    return args.map { it.replaceFirst("\\\$\\{PARAM}".toRegex(), "port=$port$portParam") }
}
 
/**
 * Cached values are used only when both keys are present; if either is missing, detection runs and
 * both keys are overwritten.
 */
private fun cachedJvmFeatures(jpHome: String): com.zendeno.integrations.agent.JvmFeatures {
    val prefs = prefsNode(jpHome)
    val arch64: Boolean? = prefs.get(arch64Key, null)?.toBoolean()
    val ibm: Boolean? = prefs[ibmKey, null]?.toBoolean()
    return if (arch64 != null && ibm != null) com.zendeno.integrations.agent.JvmFeatures(arch64, ibm) else {
        val jvmFeatures = detectJvmFeatures(jpHome)
        prefs.putBoolean(arch64Key, jvmFeatures.isArch64)
        prefs.putBoolean(ibmKey, jvmFeatures.isIbm)
        jvmFeatures
    }
}
 
private fun prefsNode(jpHome: String): Preferences {
    return Preferences.userRoot().node("/com/zendeno/jres").node(prefsNodePath(jpHome))
}

/**
 * "C:\jdk\jre" becomes "C:#jdk#jre", so the whole path is a single node name, trimmed to 80
 * characters to fit the Preferences limit on node name length.
 */
private fun prefsNodePath(jpHome: String): String {
    // keeps only the last 80 characters of the path with separators replaced
    return jpHome.replace('\\', '#').replace('/', '#')
        .takeLast(80)
}

/**
 * The process runs in jpHome, its output is collected into stdOut, and it gets up to 5 seconds;
 * the waitFor result is ignored, so whatever was captured by then is searched. Output containing
 * "64-bit" sets the 64-bit flag, and output containing "ibm" or "openj9" sets the IBM flag.
 */
private fun detectJvmFeatures(jpHome: String): com.zendeno.integrations.agent.JvmFeatures {
    val runtime = Runtime.getRuntime()
    val javaExecutable = javaExecutable(jpHome)

    val args = arrayOf(javaExecutable, "-version")
    val process = runtime.exec(args, null, File(jpHome))
    val stdOut = StringBuffer()
    ProcessOutputGobbler.capture(process, null, stdOut, false)

    process.waitFor(5, TimeUnit.SECONDS)
    val lowerCaseOutput = stdOut.toString().lowercase(Locale.getDefault())
    val arch64 = lowerCaseOutput.contains("64-bit")
    val ibm = lowerCaseOutput.contains("ibm") || lowerCaseOutput.contains("openj9")
    return JvmFeatures(arch64, ibm)
}

private fun javaExecutable(jpHome: String): String {
    val jreJava = File(jpHome, "jre" + File.separator + "bin" + File.separator + "java")
    // bin/java is used whenever jre/bin/java is absent, without checking that it exists.
    val javaFile = if (jreJava.exists()) jreJava else File(jpHome, "bin" + File.separator + "java")
    return javaFile.absolutePath
}

fun agentPathWithPort(jpHome: String, port: Int, extraParam: String): String = agentPath(jpHome, port, extraParam)

fun agentPathForPort(jpHome: String, port: Int): String = agentPath(jpHome, port)

/**
 * Works on an already built option string, so only the placeholder is replaced and nothing is
 * looked up.
 */
fun agentPathDefault(arg: String, port: Int): String = replacePortPlaceholder(arg, port)

fun agentArgsWithPort(jpHome: String, port: Int, extraParam: String): List<String> = agentArgs(jpHome, port, extraParam)

fun agentArgsForPort(jpHome: String, port: Int): List<String> = agentArgs(jpHome, port)
