/*
 * Runner settings that choose the JVM to profile: an explicit jreHome wins, otherwise the home
 * path of the first module SDK in the project's sorted module order.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager

public class ZendeNoRunnerSettings : ZendeNoSettingsBase() {

    public var jreHome: String? = null

    override fun getJvm(sdk: Sdk?, project: Project): FileJvmLocation {
        // Copying the mutable property into a local lets the null check smart-cast it.
        val jreHome = jreHome
        // Both null and empty fall back to the modules; if no module SDK has a home path,
        // FileJvmLocation gets an empty string.
        if(jreHome.isNullOrEmpty()) {
            return FileJvmLocation(getModuleJvm(project))
        }
        return FileJvmLocation(jreHome)
    }

    // Home path of the first module SDK in dependency order, or "" if none is set
    private fun getModuleJvm(project: Project): String {
        val projectModules = ModuleManager.getInstance(project).sortedModules
        return projectModules.map {
            ModuleRootManager.getInstance(it).sdk?.homePath
        }.filterNotNull().firstOrNull().orEmpty()
    }

}
