package com.zendeno.gradle

import com.zendeno.buildtools.ExportSettings
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

abstract class AbstractExportTask<out T : ExportPartContainer> : AbstractSnapshotTask() {

    @Input
    var ignoreErrors = false

    @Input
    var csvSeparator = ""

    @Internal
    protected val exportPartContainer: T = createExportPartContainer()

    protected abstract fun createExportPartContainer(): T

    @Internal
    protected fun getExportPartConfigs() = exportPartContainer.exportParts.map { part ->
        ExportSettings.ExportPartConfig(
            part.name,
            project.file(part.file),
            part.options.map { ExportSettings.OptionEntry(it.key, it.value) }.toList()
        )
    }
}
