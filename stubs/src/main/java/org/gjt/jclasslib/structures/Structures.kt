// Stand-in for the jclasslib library's reified Kotlin lookups (not served): findAttribute<T>() and getConstantPoolEntry<T>(index), which the Java stand-in classes cannot declare.
package org.gjt.jclasslib.structures

/** The first attribute of the given type, or null. */
inline fun <reified T : AttributeInfo> AttributeContainer.findAttribute(): T? = findAttribute(T::class.java)

/** The constant-pool entry at the index, which must be of the given type. */
inline fun <reified T : CPInfo> ClassFile.getConstantPoolEntry(index: Int): T = getConstantPoolEntry(index, T::class.java)
