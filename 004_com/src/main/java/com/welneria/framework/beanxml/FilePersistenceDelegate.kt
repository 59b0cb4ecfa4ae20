package com.welneria.framework.beanxml

import java.beans.DefaultPersistenceDelegate
import java.beans.Encoder
import java.beans.Expression
import java.io.File

/**
 * Persistence delegate for [File] that encodes the `path` with `/` as the
 * separator, so that encoded paths do not depend on the platform.
 */
internal object FilePersistenceDelegate: DefaultPersistenceDelegate(arrayOf("path")) {
    /**
     * Validates that [newInstance] and [oldInstance] have
     * identical paths (instead of default handling).
     */
    override fun mutatesTo(oldInstance: Any?, newInstance: Any?): Boolean =
        if (oldInstance is File && newInstance is File)
            /**
             * Paths that differ only in separator style count as equal, so Windows and Unix paths
             * match.
             */
            newInstance.normalizedPath == oldInstance.normalizedPath
        else super.mutatesTo(oldInstance, newInstance)

    /**
     * Generates a [File] constructor statement with the normalized
     * path as the argument (instead of default handling).
     */
    override fun instantiate(oldInstance: Any, out: Encoder): Expression =
        Expression(
            oldInstance,
            oldInstance.javaClass,
            "new",
            arrayOf<Any>((oldInstance as File).normalizedPath)
        )

    /**
     * Normalizes the [File.getPath]
     */
    private val File.normalizedPath: String
        get() = path.replace('\\', '/')
}
