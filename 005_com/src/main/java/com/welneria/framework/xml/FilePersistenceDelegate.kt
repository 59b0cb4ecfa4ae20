/*
 * Lets XMLEncoder write a File as a constructor call with its normalized path, so C:\data\ is
 * written as new File("C:/data"). In mutatesTo, two Files with equal normalized paths count as
 * interchangeable, so the encoder can keep the old instance instead of writing a new one; any
 * other pair falls back to the default check.
 */
package com.welneria.framework.xml

import java.beans.DefaultPersistenceDelegate
import java.beans.Encoder
import java.beans.Expression
import java.io.File

object FilePersistenceDelegate : DefaultPersistenceDelegate(arrayOf("path")) {
    override fun mutatesTo(
        oldInstance: Any?,
        newInstance: Any?
    ): Boolean = if (oldInstance is File && newInstance is File) {
        normalizePath(newInstance) == normalizePath(oldInstance)
    } else {
        super.mutatesTo(oldInstance, newInstance)
    }

    override fun instantiate(
        oldInstance: Any,
        out: Encoder
    ): Expression = Expression(oldInstance, oldInstance.javaClass, "new", arrayOf(normalizePath(oldInstance as File)))

    // Uses forward slashes and drops trailing separators so paths compare equally across platforms.
    private fun normalizePath(file: File): String = file.path.replace('\\', '/').trimEnd('/')
}
