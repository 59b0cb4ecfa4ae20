/*
 * Helpers that delete files and decide which JFR methods and types to hide; a method is hidden
 * when it or its type is.
 */
package com.zendeno.core.recording

import java.io.File

import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCType

object JfrFilters {
  fun deleteQuietly(file: File?) {
    // If delete fails but a regular file is still there, deletion is put off until JVM exit;
    // directories are not retried.
    if (file != null && !file.delete() && file.isFile) {
      file.deleteOnExit()
    }
  }

  fun isHiddenMethod(method: IMCMethod?): Boolean {
    return method == null || isHiddenType(method.getType()) || method.isHidden() == true
  }

  fun isHiddenType(type: IMCType?): Boolean {
    if (type == null || type.isHidden() == true) {
      return true
    }
    // When the hidden flag is unknown, a type name containing a dot is treated as hidden.
    if (type.isHidden() == null && type.typeName != null && type.typeName.contains(".")) {
      return true
    }
    return (type.fullName != null && type.fullName.contains("\$\$Lambda"))
  }
}
