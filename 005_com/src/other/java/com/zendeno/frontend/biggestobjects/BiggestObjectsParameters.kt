/*
 * Immutable value pairing the tree view mode with the grouping option; equality compares both
 * fields.
 */
package com.zendeno.frontend.biggestobjects

import com.zendeno.frontend.heapwalker.views.TreeViewMode

data class BiggestObjectsParameters(
  val treeViewMode: TreeViewMode,
  val biggestObjectsGroupingOptions: GroupMode
)
