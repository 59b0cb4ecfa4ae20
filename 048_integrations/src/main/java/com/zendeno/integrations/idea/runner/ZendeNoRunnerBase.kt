package com.zendeno.integrations.idea.runner

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.zendeno.integrations.util.ZendeNoLocator
import com.zendeno.platform.HostPlatform

/**
 * Runner for runs on this machine: the agent of the local installation, for the platform of this
 * machine and the bitness of the run's JVM, with the installation directory put in for the
 * platform's ZENDENO_HOME reference.
 */
abstract class ZendeNoRunnerBase<T : ZendeNoSettingsBase> : RunnerBase<T>() {
    override fun configure(settings: T) {
    }

    override fun createEditor(project: Project): SettingsEditor<T>? = object : SettingsEditorBase<T>() {
        override fun disposeEditor() {
        }
    }

    override fun getAgentTemplate(sdk: Sdk?, project: Project, settings: T, apiOnly: Boolean): String {
        val jvm = settings.getJvm(sdk, project)
        val is64Bit = JrePropertiesCache.instance.getJreInfo(jvm.path, project).is64Bit
        return getAgentPath(HostPlatform.detectOrDefault(), is64Bit, apiOnly)
    }

    override fun getConfigName(profile: RunProfile): String = profile.name

    override fun fillPortTemplate(template: String, settings: T, javaParameters: JavaParameters): String {
        val installDir = ZendeNoLocator.getInstallDirectory(ZendeNoLocator.getExecutablePath())
        return super.fillPortTemplate(template, settings, javaParameters)
            .replace(HostPlatform.detectOrDefault().getEnvVarRef("ZENDENO_HOME"), installDir)
    }
}
