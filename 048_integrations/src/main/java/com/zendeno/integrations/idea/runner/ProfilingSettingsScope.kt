package com.zendeno.integrations.idea.runner

import com.intellij.openapi.project.Project

/**
 * Which profiling settings a run uses in the profiler: the key under which it keeps them.
 */
enum class ProfilingSettingsScope(private val displayName: String) {
    PROJECT("Project"),
    RUN_CONFIGURATION("Run configuration");

    fun resolveSettings(project: Project, configName: String): String =
        project.locationHash + "#" + if (this == PROJECT) project.name else configName

    override fun toString() = displayName
}
