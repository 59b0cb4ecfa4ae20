/*
 * Base for export tasks. Each subclass supplies a container of export parts, and
 * getExportPartConfigs turns every part into a tool export element with its file resolved against
 * the project.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.AbstractToolTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

abstract class AbstractExportTask<out T : ExportPartContainer> : AbstractSnapshotTask() {

    @Input
    var ignoreErrors = false

    @Input
    var csvSeparator = ""

    /**
     * This is built during construction through the subclass override, so that override must not
     * read subclass fields that are still uninitialized.
     */
    @Internal
    protected val exportPartContainer: T = createExportPartContainer()

    protected abstract fun createExportPartContainer(): T

    @Internal
    protected fun getExportPartConfigs() = exportPartContainer.exportParts.map { part ->
        AbstractToolTask.ExportElement(
            part.name,
            project.file(part.file),
            part.options.map { AbstractToolTask.Option(it.key, it.value) }.toList()
        )
    }
}
