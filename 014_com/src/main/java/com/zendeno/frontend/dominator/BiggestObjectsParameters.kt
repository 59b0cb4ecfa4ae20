/*
 * Pairs a TreeViewMode with a GroupingOptions value as one immutable data value.
 */
package com.zendeno.frontend.dominator

import com.zendeno.frontend.treeview.TreeViewMode

data class BiggestObjectsParameters (val treeViewMode: TreeViewMode, val biggestObjectsGroupingOptions: GroupingOptions)
