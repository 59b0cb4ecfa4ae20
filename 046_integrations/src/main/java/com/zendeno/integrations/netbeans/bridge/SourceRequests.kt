@file:JvmName("SourceRequests")

package com.zendeno.integrations.netbeans.bridge

import java.awt.EventQueue
import java.util.concurrent.BlockingQueue
import org.netbeans.api.java.classpath.GlobalPathRegistry
import org.openide.cookies.EditorCookie
import org.openide.cookies.LineCookie
import org.openide.cookies.OpenCookie
import org.openide.filesystems.FileObject
import org.openide.loaders.DataObject
import org.openide.text.Line

/**
 * Opens the source of a class found on the IDE's registered source paths, at the first line that
 * names the method, and puts whether it was found into the queue.
 */
fun requestGoToSourceLocation(packageName: String?, className: String, methodName: String?,
                              methodSignature: String?, queue: BlockingQueue<Boolean>) {
    EventQueue.invokeLater {
        val found = try {
            openSource(packageName, className, methodName)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        queue.put(found)
    }
}

private fun openSource(packageName: String?, className: String, methodName: String?): Boolean {
    val topLevel = className.substringAfterLast('.').substringBefore('$')
    val folder = if (packageName.isNullOrEmpty()) "" else packageName.replace('.', '/') + "/"
    val file = GlobalPathRegistry.getDefault().findResource("$folder$topLevel.java") ?: return false
    val dataObject = DataObject.find(file)
    val lineCookie = dataObject.lookup.lookup(LineCookie::class.java)
    val lineIndex = if (methodName.isNullOrEmpty()) -1 else file.asLines().indexOfFirst { it.contains("$methodName(") }
    if (lineCookie != null && lineIndex >= 0) {
        lineCookie.lineSet.getCurrent(lineIndex).show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS)
        return true
    }
    val open = dataObject.lookup.lookup(OpenCookie::class.java) ?: dataObject.lookup.lookup(EditorCookie::class.java)
    return when (open) {
        is OpenCookie -> { open.open(); true }
        is EditorCookie -> { open.open(); true }
        else -> false
    }
}

/**
 * Puts the packages of the registered source roots that hold Java files into the queue.
 */
fun requestProfiledPackages(queue: BlockingQueue<List<String>>) {
    val packages = sortedSetOf<String>()
    for (root in GlobalPathRegistry.getDefault().sourceRoots) {
        collectPackages(root, root, packages)
    }
    queue.put(packages.toList())
}

private fun collectPackages(root: FileObject, folder: FileObject, packages: MutableSet<String>) {
    for (child in folder.children) {
        if (child.isFolder) {
            collectPackages(root, child, packages)
        } else if (child.ext == "java" && folder != root) {
            packages.add(folder.path.removePrefix(root.path).trim('/').replace('/', '.'))
        }
    }
}
