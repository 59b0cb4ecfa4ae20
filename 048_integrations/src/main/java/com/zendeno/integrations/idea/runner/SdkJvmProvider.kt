/*
 * Settings whose getJvm builds a fresh SdkJvmInstall from the given SDK on every call, ignoring
 * the project.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class SdkJvmProvider : ZendeNoSettingsBase() {
    override fun getJvm(sdk: Sdk?, project: Project): SdkJvmInstall {
        return SdkJvmInstall(sdk)
    }
}
