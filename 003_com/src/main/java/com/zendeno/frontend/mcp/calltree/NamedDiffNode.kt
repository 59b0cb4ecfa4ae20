/*
 * Gives a DiffNode the Expandable2 name of n1, or of n2 when n1 is not Expandable2; a null name
 * becomes empty.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.tree.Expandable2
import com.zendeno.core.model.CallTreeNode2

/**
 * A diff node that has a name.
 */
internal open class NamedDiffNode(
    n1: CallTreeNode2?,
    n2: CallTreeNode2?,
    minNodeTime: Long,
) : DiffNode(n1, n2, minNodeTime), Expandable2 {

    /**
     * When n1 is not Expandable2, n2 must be, or the cast throws.
     */
    private val description = ((n1 as? Expandable2) ?: (n2 as Expandable2)).name ?: ""

    override fun getName(): String = description
}
