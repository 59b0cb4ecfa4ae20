/*
 * Runner that accepts only SdkJvmProvider settings and creates those as its defaults. It takes its
 * port from the launch parameters through portFor rather than from a stored value.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunnerSettings

class ZendeNoAgentRunner : ZendeNoRunnerBase<SdkJvmProvider>() {
    override fun isApplicable(settings: RunnerSettings<*>): Boolean {
        return settings is SdkJvmProvider
    }

    fun createSettings() = SdkJvmProvider()

    override fun createDefaultSettings(): ProfilingRunSettings = createSettings()

    override fun getPort(settings: SdkJvmProvider, parameters: JavaParameters?): Int {
        return portFor(parameters)
    }
}
