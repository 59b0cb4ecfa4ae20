package com.zendeno.integrations.idea.runner

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

/**
 * Settings of a run on this machine: the JVM is a local one with a home directory.
 */
abstract class ZendeNoSettingsBase : ProfilingRunSettings() {
    abstract override fun getJvm(sdk: Sdk?, project: Project): JvmLocationBase
}
