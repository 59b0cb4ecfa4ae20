/*
 * Configures and runs the export tool for a single snapshot file. The shared export settings and
 * snapshotFile are passed into an ExportTask.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.ExportTask
import org.gradle.api.Action
import org.gradle.api.tasks.InputFile
import java.io.File

/**
 * Gradle programmatic API for the 'ZendeNo: export'
 */
open class Export : AbstractExportTask<ViewContainer>() {

    @InputFile
    var snapshotFile: File? = null

    /**
     * Every call configures the same container, so views from several blocks are combined.
     */
    fun views(action: Action<in ViewContainer>): ViewContainer {
        action.execute(exportPartContainer)
        return exportPartContainer
    }

    override fun createExportPartContainer(): ViewContainer {
        return ViewContainer()
    }

    override fun createConfig(): ExportTask {
        return ExportTask(
            getInstallDir(),
            obfuscator,
            mappingFile,
            ignoreErrors,
            csvSeparator,
            getExportPartConfigs(),
            snapshotFile
        )
    }
}
