/*
 * Configures and runs the compare tool. Users add named comparisons through comparisons, and
 * createConfig bundles the shared export settings, sortByTime and the resolved snapshot files into
 * a CompareTask.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.CompareTask
import org.gradle.api.Action
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles

/**
 * Gradle programmatic API for the 'ZendeNo: compare'
 */
open class Compare : AbstractExportTask<ComparisonContainer>() {

    @Input
    var sortByTime = false

    @InputFiles
    var snapshotFiles: Iterable<*>? = null

    /**
     * Applies the block to the one container created at construction and returns it, so repeated
     * calls accumulate comparisons.
     */
    fun comparisons(action: Action<in ComparisonContainer>): ComparisonContainer {
        action.execute(exportPartContainer)
        return exportPartContainer
    }

    override fun createExportPartContainer(): ComparisonContainer {
        return ComparisonContainer()
    }

    /**
     * Fails with the given message when snapshotFiles was never set.
     */
    override fun createConfig(): CompareTask {
        return CompareTask(
            getInstallDir(),
            obfuscator,
            mappingFile,
            ignoreErrors,
            csvSeparator,
            getExportPartConfigs(),
            sortByTime,
            requireNotNull(snapshotFiles) { "The property 'snapshotFiles' must be specified" }.toFiles()
        )
    }
}
