/*
 * Lets the user pick the ZendeNo executable and stores it through ZendeNoLocator. ensureExecutable
 * opens the chooser only when no path is configured. chooseExecutable builds a filtered file
 * dialog that opens on the configured file, or else on the one the locator finds. On macOS it
 * selects .app bundle folders rather than plain files.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.zendeno.integrations.util.ZendeNoLocator
import java.awt.Component
import java.io.File

/**
 * Returns true at once when a path is configured; otherwise the result reflects whether the user
 * stored one.
 */
fun ensureExecutable(project: Project): Boolean {
    if (ZendeNoLocator.getExecutablePath() == null) {
        // invokeAndWait blocks the caller until the dialog closes, and ModalityState.any() lets it
        // run even while another modal dialog is open.
        ApplicationManager.getApplication().invokeAndWait(
                { applyChosenExecutable(project, null) }, ModalityState.any())
        return ZendeNoLocator.getExecutablePath() != null
    }
    return true
}

/**
 * On cancel the chooser returns null and the stored path stays unchanged.
 */
fun applyChosenExecutable(project: Project, component: Component?) {
    val path = chooseExecutable(project, component)
    if (path != null) {
        ZendeNoLocator.setExecutablePath(path)
    }
}

fun chooseExecutable(project: Project?, component: Component?): String? {
    val macBundle = ZendeNoLocator.isMac()
    // On macOS this chooses folders only (the first flag off, the second on); elsewhere it chooses
    // files only.
    val descriptor = object : FileChooserDescriptor(!macBundle, macBundle, false, false, false, false) {
        override fun isFileVisible(file: VirtualFile, hidden: Boolean): Boolean {
            // Only directories stay visible for navigation, along with files whose name the
            // locator accepts as the current executable.
            return super.isFileVisible(file, hidden) &&
                    (file.isDirectory || ZendeNoLocator.isCurrentExecutable(file.name))
        }

        override fun isFileSelectable(file: VirtualFile?): Boolean {
            if (macBundle && file != null) {
                // On macOS only directories whose name ends in ".app" can be selected, so a bundle
                // such as "ZendeNo.app" is picked as a unit.
                return file.isDirectory && file.name.endsWith(".app")
            }
            return super.isFileSelectable(file)
        }
    }
    descriptor.title = "Select ZendeNo Executable"
    descriptor.description = "Select the ZendeNo executable location ${ZendeNoLocator.getExecutableName()}"

    if (macBundle) {
        // Forces the IDE's own chooser, which consults the visibility and selectability overrides
        // above.
        descriptor.isForcedToUseIdeaFileChooser = true
    }

    // When the file is not present in the local file system, initial is null and the dialog opens
    // with no preselection.
    val initial = LocalFileSystem.getInstance().findFileByIoFile(findExecutableFile())
    val chosen = FileChooser.chooseFile(descriptor, component, project, initial)
    // Null when the dialog is cancelled; otherwise the chosen file's path in local, presentable
    // form.
    return chosen?.presentableUrl
}

/**
 * A configured path is used only if its file still exists; otherwise the locator's own search
 * result is used.
 */
private fun findExecutableFile(): File {
    val configured = ZendeNoLocator.getExecutablePath()
    if (configured != null) {
        val f = File(configured)
        if (f.exists()) return f
    }
    return ZendeNoLocator.findExecutable()
}
