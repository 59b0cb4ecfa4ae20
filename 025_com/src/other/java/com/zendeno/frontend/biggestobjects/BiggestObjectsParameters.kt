/*
 * Pairs a tree view mode with a grouping option for the biggest objects view.
 */
package com.zendeno.frontend.biggestobjects

import com.zendeno.frontend.ui.heap.tree.TreeViewMode

data class BiggestObjectsParameters(val treeViewMode:TreeViewMode, val biggestObjectsGroupingOptions:GroupingOption) {
}
