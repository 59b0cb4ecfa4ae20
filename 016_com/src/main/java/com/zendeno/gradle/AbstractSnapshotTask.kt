/*
 * Base for tasks that drive an external command-line tool. On execution, process asks the subclass
 * for an ExecutableTask, expands it into a command line and runs it through Gradle's exec action.
 * Every task goes into the plugin's task group.
 */
package com.zendeno.gradle

import com.zendeno.buildtools.ExecutableTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.process.internal.ExecActionFactory
import java.io.File

abstract class AbstractSnapshotTask : DefaultTask() {

    init {
        group = ZendeNoPlugin.TASK_GROUP
    }

    @Optional
    @Input
    var obfuscator: String? = null

    @Optional
    @InputFile
    var mappingFile: File? = null

    @TaskAction
    fun process() {
        val commandConfig = createConfig()
        // The config is built here at execution time, so property values set during configuration
        // are already in place.
        val execAction = services[ExecActionFactory::class.java].newExecAction()
        execAction.commandLine(*commandConfig.buildCommandLine())
        execAction.execute()
    }

    protected abstract fun createConfig(): ExecutableTask

    @Internal
    protected fun getInstallDir(): File {
        return InstallHelper.getInstallDir(project)
    }

    /**
     * Resolves any mix of paths, files or collections through project.files into a set of concrete
     * files.
     */
    protected fun Iterable<*>.toFiles(): Collection<File> {
        return project.files(this).files
    }
}
