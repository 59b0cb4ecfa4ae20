/*
 * Builds the JVM option that loads a native agent library, either as one string or as a list of
 * separate arguments. The agent path joins an install directory, a bin subdirectory, the platform
 * directory for a 32- or 64-bit JVM, and the platform's library file name. A literal ${PARAM}
 * placeholder is then replaced with the port and options. The 64-bit and IBM flags come from
 * running the JRE's java -version once and caching the answer in user preferences per JRE
 * directory.
 */
package com.zendeno.integrations.agent

import com.welneria.framework.process.ProcessHelper
import com.zendeno.integrations.util.ArgQuoter
import com.zendeno.platform.Environment
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences

object AgentArgBuilder {
    @JvmStatic
    @JvmOverloads
    @JvmName("buildAgentArg")
    fun buildAgentArg(jreDir: String, port: Int, options: String = "", needsNoSpace: Boolean = true): String =
        replacePortParam(buildAgentArgFromInstall(jreDir, needsNoSpace), port, options)

    @JvmStatic
    @JvmOverloads
    @JvmName("buildAgentArgList")
    fun buildAgentArgList(jreDir: String, port: Int, options: String = "", needsNoSpace: Boolean = true): List<String> =
        replacePortParams(buildAgentArgListFromInstall(jreDir, needsNoSpace), port, options)

    @JvmStatic
    fun buildAgentArgFromInstall(jreDir: String, needsNoSpace: Boolean): String {
        val eclipseDir = AgentLocator.pluginDir()
        // The install directory is the canonical parent of the directory AgentLocator.pluginDir
        // returns.
        val zendeNoDir = eclipseDir.parentFile.canonicalPath
        return buildAgentArgForPath(zendeNoDir, Environment.getDefault(), loadArchFlags(jreDir), needsNoSpace)
    }

    private fun buildAgentArgListFromInstall(jreDir: String, needsNoSpace: Boolean): List<String> {
        val eclipseDir = AgentLocator.pluginDir()
        val zendeNoDir = eclipseDir.parentFile.canonicalPath
        return buildAgentArgListForPath(zendeNoDir, Environment.getDefault(), loadArchFlags(jreDir), needsNoSpace)
    }

    @JvmStatic
    fun buildAgentArgFromHome(environment: Environment, jvmFlags: JvmFlags, needsNoSpace: Boolean): String {
        // Uses ZENDENO_HOME from the given environment directly as the prefix, and takes flags
        // from the caller instead of probing a JRE.
        val eclipseDir = environment.getVariable("ZENDENO_HOME")
        return buildAgentArgForPath(eclipseDir, environment, jvmFlags, needsNoSpace)
    }

    private fun quotePathIfSpaces(needsNoSpace: Boolean, pathPrefix: String): String =
        if (!needsNoSpace && AgentLocator.isWindows() && pathPrefix.contains(' ')) {
            ArgQuoter.quote(pathPrefix)
        } else {
            pathPrefix
        }

    @JvmStatic
    @JvmName("buildAgentPath")
    private fun buildAgentPath(needsNoSpace: Boolean, pathPrefix: String, environment: Environment, jvmFlags: JvmFlags): String =
        quotePathIfSpaces(
            needsNoSpace,
            pathPrefix + environment.fileSeparator() + "bin" + environment.fileSeparator() +
                environment.platformDir(jvmFlags.isArch64)
        ) + environment.fileSeparator() + environment.libraryFileName("jprofilerti")

    @JvmStatic
    @JvmName("buildAgentArgForPath")
    fun buildAgentArgForPath(
        pathPrefix: String,
        environment: Environment,
        jvmFlags: JvmFlags,
        needsNoSpace: Boolean
    ): String {
        val agentPath = buildAgentPath(needsNoSpace, pathPrefix, environment, jvmFlags)
        // The whole -agentpath option is wrapped in double quotes as one token, and the IBM flag
        // follows outside the quotes after a space; the escaped ${PARAM} stays literal for
        // replacePortParam.
        return "\"-agentpath:$agentPath=\${PARAM}\"" +
            if (jvmFlags.isIbm) " -Xshareclasses:none" else ""
    }

    @JvmStatic
    @JvmName("buildAgentArgListForPath")
    private fun buildAgentArgListForPath(
        pathPrefix: String,
        environment: Environment,
        jvmFlags: JvmFlags,
        needsNoSpace: Boolean
    ): List<String> {
        val agentPath = buildAgentPath(needsNoSpace, pathPrefix, environment, jvmFlags)
        val argList = ArrayList<String>()
        argList.add("-agentpath:$agentPath=\${PARAM}")
        if (jvmFlags.isIbm) {
            argList.add("-Xshareclasses:none")
        }
        return argList
    }

    @JvmStatic
    @JvmOverloads
    fun replacePortParam(agentArg: String, port: Int, options: String = ""): String =
        "\\\$\\{PARAM}".toRegex().replaceFirst(
            agentArg,
            "port=$port$options"
        )

    @JvmStatic
    @JvmName("replacePortParams")
    private fun replacePortParams(agentArgList: List<String>, port: Int, options: String = ""): List<String> {
        val newAgentArgList = ArrayList<String>()
        // Each element is rewritten on its own, so the -Xshareclasses element passes through
        // unchanged.
        for (argString in agentArgList) {
            val newArgString = "\\\$\\{PARAM}".toRegex().replaceFirst(
                argString,
                "port=$port$options"
            )
            newAgentArgList.add(newArgString)
        }
        return newAgentArgList
    }

    // The detected flags are cached per JRE directory in the user preferences
    private fun loadArchFlags(jreDir: String): JvmFlags {
        val prefsNode = prefsNodeFor(jreDir)
        var isArch64: Boolean? = prefsNode.get("arch64", null)?.toBoolean()
        var isIbm: Boolean? = prefsNode.get("ibm", null)?.toBoolean()

        // Probes only when either cached value is missing, then stores both, so later calls for
        // the same directory skip launching a process.
        if (isArch64 == null || isIbm == null) {
            val flags = probeJvmFlags(jreDir)
            isArch64 = flags.isArch64
            isIbm = flags.isIbm
            prefsNode.putBoolean("arch64", isArch64)
            prefsNode.putBoolean("ibm", isIbm)
        }

        return JvmFlags(isArch64, isIbm)
    }

    private fun prefsNodeFor(jreDir: String): Preferences =
        Preferences.userRoot().node("/com/zendeno/jres").node(prefsNodeKey(jreDir))

    /**
     * Both slash kinds become #, because Preferences treats / as a node path separator, and only
     * the last 80 characters are kept, since Preferences node names are limited to 80 characters;
     * for example C:\jdk\17 becomes C:#jdk#17.
     */
    private fun prefsNodeKey(jreDir: String): String =
        jreDir.replace('\\', '#')
            .replace('/', '#')
            .takeLast(80)

    private fun probeJvmFlags(jreDir: String): JvmFlags {
        val rt = Runtime.getRuntime()
        rt.exec(arrayOf(javaBinaryPath(jreDir), "-version"), null, File(jreDir)).let {
            val buf = StringBuffer()
            ProcessHelper.readOutput(it, null, buf, false)
            // The wait is bounded to five seconds and its result is not checked; detection then
            // relies only on substrings of the lowercased output: "64-bit" for 64-bit, and "ibm"
            // or "openj9" for the IBM flag.
            it.waitFor(5, TimeUnit.SECONDS)
            val releaseOutput = buf.toString().lowercase(Locale.getDefault())
            return JvmFlags(
                isArch64 = releaseOutput.contains("64-bit"),
                isIbm = releaseOutput.contains("ibm") || releaseOutput.contains("openj9"),
            )
        }
    }

    private fun javaBinaryPath(jreDir: String): String {
        // Tries a nested jre/bin/java first and falls back to bin/java under the given directory.
        var javaBinPath = File(jreDir, "jre" + File.separator + "bin" + File.separator + "java")
        if (!javaBinPath.exists()) {
            javaBinPath = File(jreDir, "bin" + File.separator + "java")
        }
        return javaBinPath.absolutePath
    }

    /**
     * These keys match the literal strings read and written in loadArchFlags.
     */
    const val ARCH64_PREF_KEY = "arch64"
    const val IBM_PREF_KEY = "ibm"
    const val LOOPBACK_SUFFIX = ",loopback"
}
