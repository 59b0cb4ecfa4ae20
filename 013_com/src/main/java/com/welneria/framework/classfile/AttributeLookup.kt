/*
 * Lets Java callers look up a class file attribute by its Java Class. It works on a whole class
 * file or on any attribute container, and passes the Kotlin class on to jclasslib's findAttribute.
 */
package com.welneria.framework.classfile

import org.gjt.jclasslib.structures.AttributeContainer
import org.gjt.jclasslib.structures.AttributeInfo
import org.gjt.jclasslib.structures.ClassFile

object AttributeLookup {
    @JvmStatic
    fun <T : AttributeInfo> findAttribute(
        file: ClassFile,
        c: Class<T>,
    ): T? {
        // The result is cast to T? here with no runtime check, so the caller's Class argument
        // alone decides the static type.
        @Suppress("UNCHECKED_CAST")
        return file.findAttribute(c.kotlin) as T?
    }

    @JvmStatic
    fun <T : AttributeInfo> findAttribute(
        container: AttributeContainer,
        c: Class<T>,
    ): T? {
        @Suppress("UNCHECKED_CAST")
        return container.findAttribute(c.kotlin) as T?
    }
}
