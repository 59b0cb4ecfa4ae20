/*
 * Bundles a tree view mode with the biggest-objects grouping options as one immutable value
 * compared by its contents.
 */
package com.zendeno.frontend.biggestobjects

import com.zendeno.frontend.sections.views.treeview.TreeViewMode

data class BiggestObjectsParameters (
    val treeViewMode: TreeViewMode,
    val biggestObjectsGroupingOptions: BiggestObjectsGroupingOptions,
    )
