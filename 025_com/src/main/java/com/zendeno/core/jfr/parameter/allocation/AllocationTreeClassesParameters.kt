package com.zendeno.core.jfr.parameter.allocation

import com.zendeno.core.calltree.request.UnprofiledHandling
import com.zendeno.core.calltree.request.ProfileFilters
import com.zendeno.core.jfr.parameter.NameFilter
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.heap2.ViewFilter

/**
 * Asks which classes were allocated in a part of the allocation tree. The part is chosen by mode:
 * TREE takes the nodes at selectedPaths (or, without paths, the nodes of selectionTree whose value
 * is 1), HOTSPOTS the nodes whose caller chain matches one of selectedPaths read upward from the hot
 * spot, METHOD_DESC every node of method methodId. With includeDescendants the subtrees below the
 * chosen nodes count too. The tree is transformed like the view it was selected in (aggregation
 * level, the removed subtrees of pathFilter, the sub tree at transformations, methodFilter).
 */
class AllocationTreeClassesParameters(
    val mode: Mode,
    val selectedPaths: List<List<ObjectLocation>>?,
    val selectionTree: CallTreeNode2?,
    val methodId: Long,
    val unprofiledClassesHandling: UnprofiledHandling?,
    val isIncludeDescendants: Boolean,
    val methodFilter: ViewFilter?,
    classFilter: NameFilter?
) : AllocationParameters<AllocationTreeClassesParameters>(classFilter) {

    enum class Mode {
        TREE, HOTSPOTS, METHOD_DESC
    }

    /** The removed subtrees of the view, kept as the command's call tree filter. */
    val pathFilter: ProfileFilters?
        get() = callTreeFilter

    /** The path of the sub tree the view shows, kept as the command's sub tree path. */
    val transformations: List<ObjectLocation>?
        get() = subTreePath

    fun matchesMethod(tree: CallTreeNode2): Boolean {
        return tree.time == methodId
    }
}
