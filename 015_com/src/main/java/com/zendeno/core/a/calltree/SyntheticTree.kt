/*
 * Holds a plain and a cumulated AsyncTree, and buildResult returns one of them. The chosen tree
 * goes through aggregateSuspended only when collapseAsyncTime is set and keepSuspended is not,
 * with the synthetic desc id as the suspended method id and propagateAsyncTime as the count flag.
 */
package com.zendeno.core.a.calltree

import com.zendeno.core.model.MethodDescriptor2 as MethodDesc

internal class SyntheticTree(
        callTree: AsyncTree,
        private val cumulatedTree: AsyncTree,
        index: Int,
        enabled: Boolean,
        complete: Boolean,
        private val syntheticMethodDesc: MethodDesc,
        private val propagateAsyncTime: Boolean,
        private val collapseAsyncTime: Boolean) : AsyncTreeConverter.TreeResult(callTree, index, enabled, complete) {

    override val callTree: AsyncTree
        get() = super.callTree as AsyncTree

    override fun buildResult(cumulated: Boolean, keepSuspended: Boolean): AsyncTree {
        if (cumulated) {
            // The cumulated tree subtracts suspended time from all ancestors, while the plain tree
            // subtracts it only from the direct parent.
            return if (!keepSuspended && collapseAsyncTime) {
                aggregateSuspended(cumulatedTree, true, syntheticMethodDesc.id, propagateAsyncTime)
            } else cumulatedTree
        } else {
            return if (!keepSuspended && collapseAsyncTime) {
                aggregateSuspended(callTree, false, syntheticMethodDesc.id, propagateAsyncTime)
            } else callTree
        }
    }
}
