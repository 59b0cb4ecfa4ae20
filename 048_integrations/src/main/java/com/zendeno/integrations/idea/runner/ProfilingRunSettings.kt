/*
 * Base runner settings whose properties are read from and written to XML by one SmartSerializer.
 * Subclasses only choose the JVM to launch.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.xmlb.SmartSerializer
import org.jdom.Element

abstract class ProfilingRunSettings : RunnerSettings<ProfilingRunSettings> {
    private val serializer = SmartSerializer()
    var skipSessionStartup = false
    var profilingSettingsScope = ProfilingSettingsScope.PROJECT

    /**
     * The SDK may be null, so implementations must pick a JVM without it.
     */
    abstract fun getJvm(sdk: Sdk?, project: Project): JvmLocation

    override fun readExternal(element: Element) {
        serializer.readExternal(this, element)
    }

    override fun writeExternal(element: Element) {
        serializer.writeExternal(this, element)
    }
}
