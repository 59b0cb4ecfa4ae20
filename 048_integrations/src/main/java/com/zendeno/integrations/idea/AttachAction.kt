/*
 * Handles an attach request from an IDE action event. It reads the project from the event and
 * proceeds only if ensureExecutable returns true. It then builds an AttachProfilingCommand from
 * the project name, its source and class paths and a persistent id, and shows it in a new
 * LocalProfilerSession. computeNextContentIndex separately scans the tool window's contents for
 * AttachNode panels.
 */
package com.zendeno.integrations.idea

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.util.PathsList
import com.zendeno.integrations.commands.AttachProfilingCommand
import java.io.File

fun actionPerformed(e: AnActionEvent) {
    performAttach(e)
}

private fun performAttach(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return

    if (ensureExecutable(project)) {
        val projectName = project.name
        val moduleRootModel = OrderEnumerator.orderEntries(project)
        val sourcePaths = toFileArray(moduleRootModel.sourcePathsList)
        val classPaths = toFileArray(moduleRootModel.pathsList)
        // Prefixing the name with locationHash, for example "a1b2#demo", keeps two projects with
        // the same name apart.
        val persistentId = project.locationHash + "#" + projectName
        val command = AttachProfilingCommand(
            profilerState.openNewWindow, projectName, sourcePaths, classPaths, persistentId
        )
        val session = LocalProfilerSession(project)
        showCommandInSession(command, session)
    }
}

private fun toFileArray(list: PathsList): Array<File> {
    return list.pathList.map { File(it) }.toTypedArray()
}

internal fun computeNextContentIndex(project: Project) : Int {
    val contentManager = getToolWindow2(project).contentManager

    val contents = contentManager.contents

    val attachPanels = contents
        .filter { AttachNode::class.java.isAssignableFrom(it.component.javaClass) }
        .associateBy { it.component as AttachNode }

    // Returns one past the largest pid among AttachNode panels, or 1 when there are none; pids 12
    // and 40 give 41.
    return (attachPanels.keys.map { it.pid }.maxOrNull() ?: 0) + 1
}
