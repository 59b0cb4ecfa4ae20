package com.zendeno.core.jfr.parameter

import com.zendeno.core.model.ClassInfo
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

/**
 * The class filter of an allocation request: it selects classes by exact class ids, or by a class
 * name prefix. With neither set it accepts every class and counts as empty.
 */
class NameFilter @JvmOverloads constructor(
    val classIds: LongArray? = null,
    val classPrefix: String? = null,
    val isIncludeSubclasses: Boolean = true
) {

    val isEmpty: Boolean
        get() = classIds == null && classPrefix == null

    /**
     * Class ids take precedence over the prefix. With a prefix, a class without a description never
     * matches, and an array matches by its element type only when subclasses are included.
     */
    fun accepts(classId: Long, classIdToClassDesc: Long2ObjectMap<ClassInfo>): Boolean {
        val ids = classIds
        if (ids != null) {
            return ids.contains(classId)
        }
        val prefix = classPrefix ?: return true
        val classInfo = classIdToClassDesc.get(classId) ?: return false
        return if (classInfo.isArray) {
            isIncludeSubclasses && (classInfo.arrayTypeName ?: "").startsWith(prefix)
        } else {
            (classInfo.className ?: "").startsWith(prefix)
        }
    }
}
