package com.zendeno.frontend.biggestobjects.grouping

import com.zendeno.frontend.display.base.tree.TreeViewMode

/**
 * Parameters of the biggest objects view: the tree view mode and the grouping options.
 */
data class BiggestObjectsParameters(
    val treeViewMode: TreeViewMode,
    val biggestObjectsGroupingOptions: GroupingOptions
)
