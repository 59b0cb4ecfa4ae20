/*
 * Holds two standalone helpers, one for file cleanup and one for classifying JMC methods.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.IMCMethod
import java.io.File

fun deleteQuietly(file: File?) {
    // When delete fails but the file still exists, removal is deferred to JVM exit.
    if (file != null && !file.delete() && file.isFile) file.deleteOnExit()
}

fun isUserMethod(method: IMCMethod?): Boolean {
    if (method == null || method.type == null) return true
    val name = method.type.fullName
    return (name != null && name.contains("\$\$Lambda")) ||
        method.type.isHidden == true || method.isHidden == true
}
