/*
 * Turns a call tree node into call sites, ordered from that node toward the root.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.ObjectLocation as CallSite
import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * Example: for leaf C under B under root A, the result is [C, B]. Null or a lone root gives an
 * empty list.
 */
fun callSites(tree: CallTree?): List<CallSite> {
    if(null == tree) {
        return emptyList()
    }

    var currentLastItem: CallTree? = tree
    val stackTraceElements = mutableListOf<CallSite>()
    // the root node, which has no parent, is left out
    while ( null != currentLastItem && null != currentLastItem!!.getParent() ) {
        stackTraceElements.add( CallSite( currentLastItem!! ) )

        currentLastItem = currentLastItem!!.getParent()
    }

    return stackTraceElements
}
