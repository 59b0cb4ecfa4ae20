/*
 * Builds the JVM -agentpath option that loads the native jprofilerti library, either as one quoted
 * string or as a list of separate arguments. The library path is the directory above the
 * integration's location (or an environment reference), then bin, then the platform's directory
 * for the JRE's bitness, then the platform's library file name. Bitness and whether the JRE is IBM
 * or OpenJ9 are found once per Java home by running its launcher with -version, and the results
 * are cached in user preferences. The option is first built with a ${PARAM} placeholder, which is
 * then replaced by the port and extra options.
 */
package com.zendeno.integrations.agentpath

import com.welneria.framework.io.StreamGobbler
import com.zendeno.platform.Platform
import com.zendeno.integrations.util.IdeLockUtil
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

/**
 * Preference keys under each Java home's node that cache the detected bitness and IBM/OpenJ9 flag;
 * loadJreProperties reads and writes both.
 */
const val ARCH64_PREF_KEY = "arch64"
const val IBM_PREF_KEY = "ibm"

/**
 * The leading comma lets this be passed as extraOptions so it follows directly after port=N in the
 * agent parameters.
 */
const val LOOPBACK_OPTION = ",loopback"

@JvmOverloads
fun buildAgentPath(javaHome:String, localPort:Int, extraOptions:String = "", useShortestPath:Boolean = true): String {
    val resolvedAgentPath = resolveAgentPath(javaHome, useShortestPath)
    // The resolved option still contains ${PARAM}; for example, port 8849 with ",loopback" turns
    // it into ...=port=8849,loopback.
    return replacePortParameter(resolvedAgentPath, localPort, extraOptions)
}

@JvmOverloads
fun buildAgentPathArguments(javaHome:String, localPort:Int, extraOptions:String = "", useShortestPath:Boolean = true): List<String> {
    val resolvedPathArguments = resolveAgentPathArguments(javaHome, useShortestPath)
    return replacePortParameters(resolvedPathArguments, localPort, extraOptions)
}

fun resolveAgentPath(javaHome:String, useShortestPath:Boolean): String {
    // Parent of the integration's location, made canonical so the option holds an absolute path
    // with relative segments resolved.
    val profilerDir = getProfilerDir().parentFile.canonicalPath

    return buildAgentPathOption(profilerDir, Platform.detect(), loadJreProperties(javaHome), useShortestPath)
}

// The directory this integration was loaded from.
private fun getProfilerDir(): File = File(PathNormalizer.agentPath() ?: throw IllegalStateException("integration location not found"))

private fun resolveAgentPathArguments(javaHome:String, useShortestPath:Boolean): List<String> {
    val profilerDir = getProfilerDir().parentFile.canonicalPath
    return buildAgentPathOptionList(profilerDir, Platform.detect(), loadJreProperties(javaHome), useShortestPath)
}

fun getAgentPathFromEnvironment(platform:Platform, jreProperties:JreProperties, useShortestPath:Boolean):String {
    // Uses the platform's reference to the ZENDENO_HOME variable in place of a resolved directory,
    // so the caller must supply the JRE properties.
    val profilerDir = platform.envReference("ZENDENO_HOME")
    return buildAgentPathOption(profilerDir, platform, jreProperties, useShortestPath)
}

// On Windows, paths containing spaces are converted to their short form unless the flag is set
private fun shortenPathIfNeeded(useShortestPath: Boolean, path:String): String {
    return if (useShortestPath || !PathNormalizer.isWindows || !path.contains(' ')) path else IdeLockUtil.shortPathName(path)
}

private fun getAgentLibraryPath(useShortestPath: Boolean, zendenoDir:String, platform:Platform, jreProperties: JreProperties): String {
    return shortenPathIfNeeded(useShortestPath,
            zendenoDir + platform.fileSeparator + "bin" +
                    platform.fileSeparator + platform.getName(jreProperties.arch64Bit)) +
            platform.fileSeparator + platform.toLibraryFileName("jprofilerti")
}

fun buildAgentPathOption(zendenoDir:String, platform: Platform, jreProperties: JreProperties, useShortestPath: Boolean): String {
    val agentPath = getAgentLibraryPath(useShortestPath, zendenoDir, platform, jreProperties)
    // The backslash keeps ${PARAM} literal for replacePortParameter, and the quotes keep a path
    // with spaces as one token; IBM JREs also get -Xshareclasses:none.
    return "\"-agentpath:$agentPath=\${PARAM}\"" + if (jreProperties.ibm) " -Xshareclasses:none" else ""
}

private fun buildAgentPathOptionList(zendenoDir:String, platform: Platform, jreProperties: JreProperties, useShortestPath: Boolean): List<String> {
    val agentPath = getAgentLibraryPath(useShortestPath, zendenoDir, platform, jreProperties)
    // No quotes here, since each list element is already a separate argument.
    return listOf("-agentpath:$agentPath=\${PARAM}") + if (jreProperties.ibm) listOf("-Xshareclasses:none") else emptyList()
}

// Replaces the first ${PARAM} placeholder with the port and extra agent options
@JvmOverloads
fun replacePortParameter(parameters: String, localPort: Int, extraOptions:String = "") : String {
    val regex = Regex("\\$\\{PARAM}")
    return parameters.replaceFirst(regex, "port=$localPort$extraOptions")
}

private fun replacePortParameters(list: List<String>, localPort: Int, extraOptions:String = ""): List<String> {
    return list.map { parameters ->
        val regex = Regex("\\$\\{PARAM}")
        parameters.replaceFirst(regex, "port=$localPort$extraOptions")
    }
}

// Uses cached values from the preferences, detecting and storing them if missing
private fun loadJreProperties(javaHome:String): JreProperties {
    val node = getPreferencesNode(javaHome)
    val arch64 = node.get(ARCH64_PREF_KEY, null)?.toBoolean()
    val isOpenJ9 = node.get(IBM_PREF_KEY, null)?.toBoolean()

    // Counts as a cache hit only when both keys are present; if either is missing, detection runs
    // and both keys are rewritten.
    if ((arch64 != null) && (isOpenJ9 != null)) return JreProperties(arch64, isOpenJ9)

    val newJreProperties = detectJreProperties(javaHome)
    node.putBoolean(ARCH64_PREF_KEY, newJreProperties.arch64Bit)
    node.putBoolean(IBM_PREF_KEY, newJreProperties.ibm)
    return newJreProperties
}

private fun getPreferencesNode(javaHome: String): Preferences {
    return Preferences.userRoot().node("/com/zendeno/jres").node(toPreferencesKey(javaHome))
}

/**
 * A '/' would create nested preference nodes, so separators become '#': C:\jdk\17 gives C:#jdk#17.
 * Only the last 80 characters are kept, which is the Preferences limit for a node name.
 */
private fun toPreferencesKey(javaHome:String) = javaHome.replace('\\', '#').replace('/', '#').takeLast(80)

// Runs "java -version" and inspects its output
private fun detectJreProperties(javaHome:String): JreProperties {
    val rt = Runtime.getRuntime()
    val launcher = getJavaExecutablePath(javaHome)
    val sb = StringBuffer()
    val proc = rt.exec(arrayOf(launcher, "-version"), null, File(javaHome))
    StreamGobbler.captureOutput(proc, sb, false)
    // Waits at most five seconds before the captured output is inspected.
    proc.waitFor(5, TimeUnit.SECONDS)

    // Matching ignores case: "64-Bit" in the output sets arch64, and "IBM" or "OpenJ9" sets ibm.
    val properties = sb.toString().lowercase(Locale.getDefault())
    val arch64 = properties.contains("64-bit")
    val ibm = properties.contains("ibm") || properties.contains("openj9")

    return JreProperties(arch64, ibm)
}

private fun getJavaExecutablePath(javaHome:String): String {
    val launcherInSubdir = File(javaHome, "jre${File.separator}bin${File.separator}java")
    // Uses jre/bin/java under the Java home when it exists, otherwise bin/java.
    val launcher = if (launcherInSubdir.exists()) launcherInSubdir
    else File(javaHome, "bin${File.separator}java")
    return launcher.absolutePath
}
