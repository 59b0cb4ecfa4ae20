package com.zendeno.integrations.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.zendeno.integrations.config.ConfigUtil
import java.awt.Component
import java.io.File

/**
 * Returns whether an executable is configured; if none is, the chooser runs first on the UI thread
 * and the caller waits.
 */
fun ensureExecutable(project: Project): Boolean {
    if (!ConfigUtil.hasExecutable()) {
        // ModalityState.any() lets the chooser open even while a modal dialog is showing.
        ApplicationManager.getApplication().invokeAndWait(
                { applyChosenExecutable(project, null) }, ModalityState.any())
        // Checked again because the user may cancel the chooser.
        return ConfigUtil.hasExecutable()
    }
    return true
}

fun applyChosenExecutable(project: Project, component: Component?) {
    val path = chooseExecutable(project, component)
    if (path != null) {
        ConfigUtil.storeExecutablePath(path)
    }
}

fun chooseExecutable(project: Project, component: Component?): String? {
    val macBundle = ConfigUtil.isMacBundle()
    // On macOS the .app bundle directory is chosen, so only folders are selectable; elsewhere only
    // files are.
    val descriptor = object : FileChooserDescriptor(!macBundle, macBundle, false, false, false, false) {
        override fun isFileVisible(file: VirtualFile, hidden: Boolean): Boolean {
            // Directories stay visible for navigation; other files appear only if they look like
            // the executable.
            return super.isFileVisible(file, hidden) &&
                    (file.isDirectory || ConfigUtil.isExecutableName(file.name))
        }

        override fun isFileSelectable(file: VirtualFile?): Boolean {
            if (macBundle && file != null) {
                return file.isDirectory && file.name.endsWith(".app")
            }
            return super.isFileSelectable(file)
        }
    }
    descriptor.title = "Select ZendeNo Executable"
    descriptor.description = "Select the ZendeNo executable location ${ConfigUtil.platformExecutableName()}"

    // The IDE's own chooser is needed so that .app bundles can be picked as folders.
    if (macBundle) {
        descriptor.isForcedToUseIdeaFileChooser = true
    }

    // Starts at the configured path if that file exists, otherwise at a guessed location; a path
    // not found gives no start.
    val initial = LocalFileSystem.getInstance().findFileByIoFile(findExecutableFile())
    val chosen = FileChooser.chooseFile(descriptor, component, project, initial)
    return chosen?.presentableUrl
}

private fun findExecutableFile(): File {
    val configured = ConfigUtil.configuredExecutablePath()
    if (configured != null) {
        val f = File(configured)
        if (f.exists()) return f
    }
    return ConfigUtil.findExecutableCandidate()
}
