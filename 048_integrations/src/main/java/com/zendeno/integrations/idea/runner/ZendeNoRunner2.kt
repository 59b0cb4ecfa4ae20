/*
 * Runner for remote-JVM profiling driven by ZendeNoRunSettings. It supplies the editor and the
 * defaults, takes the port straight from the settings, and names the config through getHost on the
 * profile. The agent path comes from the settings' platform and bitness together with the bitness
 * passed in. fillPortTemplate rewrites the base template so that the platform's ZENDENO_HOME
 * reference points at the configured path.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class ZendeNoRunner2 : RunnerBase<ZendeNoRunSettings>() {
    override fun isApplicable(settings: RunnerSettings<*>) = settings is ZendeNoRunSettings

    override fun createDefaultSettings(): ProfilingRunSettings = ZendeNoRunSettings()

    override fun createEditor(project: Project) = ZendeNoRunSettingsEditor()

    override fun configure(settings: ZendeNoRunSettings) {

    }

    override fun getAgentTemplate(sdk: Sdk?, project: Project, settings: ZendeNoRunSettings, is64bit: Boolean): String {
        val jvm = settings.getJvm(sdk, project)
        return getAgentPath(jvm.getPlatform(), jvm.is64BitFlag(), is64bit)
    }

    override fun getConfigName(profile: RunProfile) = profile.getHost()

    /**
     * The port is the stored setting, and the launch parameters are ignored.
     */
    override fun getPort(settings: ZendeNoRunSettings, parameters: JavaParameters?): Int {
        return settings.port
    }

    /**
     * Replaces the platform's ZENDENO_HOME reference, case-sensitively, with the configured
     * path. With bin prefix B this gives path + separator + B; with an empty prefix, just the
     * path.
     */
    override fun fillPortTemplate(template: String, settings: ZendeNoRunSettings, javaParameters: JavaParameters): String {
        val platform = settings.jvm.getPlatform()
        // Example: with path /opt/z, separator / and prefix bin, the reference becomes /opt/z/bin.
        val installedBinDirPrefix = platform.bundlePath
        val replacement = super.fillPortTemplate(template, settings, javaParameters)
        return replacement.replace(
            platform.getEnvVarRef("ZENDENO_HOME"),
            settings.path + (if (installedBinDirPrefix.isEmpty()) "" else
                platform.pathSeparator + installedBinDirPrefix),
            ignoreCase = false
        )
    }
}
