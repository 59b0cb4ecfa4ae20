package com.zendeno.integrations.idea.runner

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

/**
 * Fills a [JreSettings] from the `java -version` output of its home directory.
 */
class JreSettingsUpdater(private val cache: JrePropertiesCache, private val homeDir: String, private val project: Project) {
    fun updateProperties(info: JreSettings, homeDir: String) {
        val lines = cache.readVersionOutput(homeDir)
        info.version = lines.firstOrNull().orEmpty()
        info.is64Bit = lines.any { it.contains("64-Bit") }
    }
}

/**
 * Runs the update of a [JreSettings] in the background.
 */
class JreDetectTask(
    private val info: JreSettings,
    private val updater: JreSettingsUpdater,
    project: Project,
    title: String,
    canBeCancelled: Boolean,
    private val cache: JrePropertiesCache,
    private val homeDir: String,
    private val ownerProject: Project
) : Task.Backgroundable(project, title, canBeCancelled) {
    override fun run(indicator: ProgressIndicator) {
        updater.updateProperties(info, homeDir)
    }
}
