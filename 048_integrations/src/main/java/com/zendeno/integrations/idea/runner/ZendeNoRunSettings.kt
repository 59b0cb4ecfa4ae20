/*
 * Stores the platform, bitness, install path and port of a profiled remote JVM. getJvm ignores the
 * SDK and the project.
 */
package com.zendeno.integrations.idea.runner

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.zendeno.platform.HostPlatform as Platform

class ZendeNoRunSettings : ProfilingRunSettings() {
    var port = 8849
    var platform: Platform = Platform.LINUX_X86
    var arch64bit = true
    /**
     * Taken from the initial platform only; a later platform change leaves it as it is.
     */
    var path: String = platform.defaultInstallDir

    override fun getJvm(sdk: Sdk?, project: Project) = jvm
    val jvm get() = JvmPlatformInfo(platform, arch64bit)
}
