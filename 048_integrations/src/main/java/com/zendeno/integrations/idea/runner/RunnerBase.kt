/*
 * Base for profiling runners: subclasses supply the settings type, the agent option template, the
 * port and the config name. prepareParameters strips VM options that conflict with the agent,
 * then, if the settings resolve to a valid JVM, prepends the agent options with the port filled
 * in. createCommand builds a RemoteProfilingCommand from the project's paths, the resolved
 * profiling settings and the same getPort source. Settings arrive as generic RunnerSettings and
 * are cast unchecked to T, so callers must pass the subclass's own settings type.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.JavaTestFrameworkRunnableState
import com.intellij.execution.configurations.JavaCommandLine
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.util.PathsList
import com.zendeno.platform.HostPlatform as Platform
import com.zendeno.integrations.util.ZendeNoLocator as ConfigUtil
import com.zendeno.integrations.commands.AbstractProfilingCommand
import com.zendeno.integrations.commands.RemoteProfilingCommand
import com.zendeno.integrations.idea.profilerState
import com.welneria.framework.util.TextUtils
import java.io.File

public abstract class RunnerBase<T : ProfilingRunSettings> {

    public abstract fun isApplicable(settings: com.intellij.execution.configurations.RunnerSettings<*>): Boolean

    protected abstract fun configure(settings: T)

    public fun configureFrom(settings: RunnerSettings<*>) {
        configure(castSettings(settings))
    }

    public abstract fun createEditor(project: Project): SettingsEditor<T>?

    public abstract fun createDefaultSettings(): ProfilingRunSettings?

    protected abstract fun getAgentTemplate(sdk: Sdk?, project: Project, settings: T, apiOnly: Boolean): String

    /**
     * Called from fillPortTemplate for the agent options and from createCommand for the command,
     * so both get the same port only if repeated calls with the same arguments return the same
     * number.
     */
    protected abstract fun getPort(settings: T, parameters: JavaParameters?): Int

    protected abstract fun getConfigName(profile: RunProfile): String

    public fun prepareParameters(
        project: Project,
        javaParameters: JavaParameters,
        settings: com.intellij.execution.configurations.RunnerSettings<*>,
        apiOnly: Boolean
    ) {
        setupAgent(project, javaParameters, castSettings(settings), apiOnly)
    }

    private fun setupAgent(
        project: Project,
        parameters: JavaParameters,
        settings: T,
        apiOnly: Boolean
    ) {
        val jvmOptions = parameters.vmParametersList
        val params = jvmOptions.array
        // Drop VM options that conflict with the profiling agent
        val removeList = ArrayList<String>()
        // For example, "-Xshare:auto" matches the prefix and is blanked, while "-Xms512m" is kept;
        // each match is replaced with an empty string rather than deleted.
        params.forEach { param ->
            if (param == "-classic" || param == "-Xmixed" || param.startsWith("-Xshare:")) removeList.add(param)
        }
        removeList.forEach {
            jvmOptions.replaceOrAppend(it, "")
        }
        val jdk = parameters.jdk
        val jvmLocation = settings.getJvm(jdk, project)
        // When the location is not valid, no agent options are added, but the conflicting options
        // have already been removed.
        if (jvmLocation.isValid) {
            val cleanVmOptions = getAgentTemplate(jdk, project, settings, apiOnly)
            val paramWithPort = fillPortTemplate(cleanVmOptions, settings, parameters)
            val list = ArrayList<String>()
            ConfigUtil.splitArguments(list, paramWithPort)
            // prepend puts each item at the front, so walking the list in reverse keeps its order:
            // for [a, b], b goes in first and then a, giving a b followed by the existing options.
            list.reversed().forEach { param ->
                jvmOptions.prepend(param)
            }
        }
    }

    public fun createCommand(
        project: Project,
        profile: RunProfile,
        settings: ProfilingRunSettings,
        line: JavaCommandLine?,
        parameters: JavaParameters?
    ): AbstractProfilingCommand {
        val configName = profile.name
        val orderEntries = OrderEnumerator.orderEntries(project)
        val newWindow = profilerState.openNewWindow
        return RemoteProfilingCommand(
            newWindow,
            configName,
            toFileArray(orderEntries.sourcePathsList),
            toFileArray(orderEntries.pathsList),
            settings.profilingSettingsScope.resolveSettings(project, configName),
            getConfigName(profile),
            getPort(castSettings(settings as RunnerSettings<*>), parameters),
            settings.skipSessionStartup,
            line is JavaTestFrameworkRunnableState
        )
    }

    protected fun getAgentPath(platform: Platform, startSuspended: Boolean, apiOnly: Boolean): String {
        val zendenoHome = platform.getEnvVarRef("ZENDENO_HOME")
        return buildAgentPath(zendenoHome, platform, startSuspended, apiOnly)
    }

    /**
     * Quotes only when the flag is false, the OS is Windows and the path contains a space;
     * buildAgentPath passes apiOnly as the flag.
     */
    private fun quoteIfNeeded(quote: Boolean, path: String): String =
        if (!quote && ConfigUtil.isWindows() && path.contains(' ')) TextUtils.quote(path) else path


    /**
     * Only the directory part, up to the arch folder, goes through quoteIfNeeded; the library file
     * name is appended after it. With "/" as separator this gives "D/bin/A/L" wrapped as
     * "-agentpath:D/bin/A/L=${PARAM}" in double quotes, and fillPortTemplate later fills in the
     * placeholder.
     */
    protected fun buildAgentPath(zendenoDir: String, platform: Platform, startSuspended: Boolean, apiOnly: Boolean): String {
        val p = quoteIfNeeded(apiOnly, zendenoDir +
                platform.getPathSeparator() + "bin" +
                platform.getPathSeparator() + platform.getArchName(startSuspended)) +
                platform.getPathSeparator() +
                platform.toLibFileName("jprofilerti")
        return "\"-agentpath:$p=\${PARAM}\""
    }

    protected open fun fillPortTemplate(template: String, settings: T, javaParameters: JavaParameters): String {
        val port = getPort(settings, javaParameters)
        // Only the first placeholder is replaced, and a template without one comes back unchanged;
        // with port 8849, "x=${PARAM}" becomes "x=port=8849".
        return Regex("\\$\\{PARAM}").replaceFirst(template, "port=$port")
    }

    private fun toFileArray(paths: PathsList): Array<File> = paths.pathList.map { File(it) }.toTypedArray()

    @Suppress("UNCHECKED_CAST")
    private fun castSettings(settings: RunnerSettings<*>?): T = settings as T
}
