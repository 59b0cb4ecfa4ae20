/*
 * Base for method columns sorted by their valueFor strings. A null first value makes the pair
 * compare equal, and a null second value compares as an empty string.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import java.util.Comparator

abstract class SortableMethodColumn(name: String) : MethodColumnInfo<String>(name) {
    override fun getComparator() : Comparator<MethodNode<MethodDescriptor>> =
        Comparator { methodNode1: MethodNode<MethodDescriptor>, methodNode2: MethodNode<MethodDescriptor> ->
            valueFor(methodNode1)?.let { str1 ->
                val str2 = valueFor(methodNode2) ?: ""
                str1.compareTo(str2)
            } ?: 0
        }
}
