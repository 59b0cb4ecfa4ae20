/*
 * Adds outgoing and incoming call markers to the gutter for elements that map to a recorded method
 * node. All markers come from the slow pass, because getLineMarkerInfo returns null. For each
 * element the project's graph index is looked up, subclasses resolve the method node and the
 * anchor element, and one marker is added per direction that is enabled and has a matching edge.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.GutterIconDescriptor.Option
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor
import com.intellij.psi.PsiElement
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

abstract class ZendeNoLineMarkerProvider : LineMarkerProviderDescriptor() {

    abstract fun getCallTarget(element: PsiElement): PsiElement

    abstract fun getCallerTarget(element: PsiElement): PsiElement

    abstract fun findMethodNode(element: PsiElement, index: MethodNodeIndex): MethodNode<MethodDescriptor>?

    override fun getName(): String {
        return "ZendeNo markers"
    }

    /**
     * Nothing in the fast pass; every marker is built in collectSlowLineMarkers.
     */
    override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? = null

    override fun getOptions(): Array<out Option> {
        return arrayOf(INCOMING_OPTION, OUTGOING_OPTION)
    }

    override fun collectSlowLineMarkers(elements: MutableList<PsiElement>,
            result: MutableCollection<LineMarkerInfo<PsiElement>>) {
        val startMillis = System.currentTimeMillis()
        for (element in elements) {
            // The budget is checked before each element, so once maxLineMarkerTime is exceeded the
            // remaining elements get no markers.
            if (System.currentTimeMillis() - startMillis > maxLineMarkerTime) {
                // show only early markers
                break
            }

            val instance = GraphManager.getInstance(element.project)
            val index = instance.index
            // Without a loaded index no element can be resolved, so nothing is added.
            if (index != null) {
                val methodNode = findMethodNode(element, index)
                if (methodNode != null) {
                    // Both markers sit on the call target element rather than on the element given
                    // by the pass.
                    val navigationAnchor = getCallTarget(element)

                    if (OUTGOING_OPTION.isEnabled) {
                        // outgoing calls
                        val canDescendIntoCalls = methodNode.edges.any { it.startNode == methodNode }
                        if (canDescendIntoCalls) {
                            result.add(OutgoingCallsMarker(navigationAnchor, methodNode))
                        }
                    }

                    if (INCOMING_OPTION.isEnabled) {
                        // incoming calls
                        val canAscendIntoCalls = methodNode.edges.any { it.endNode == methodNode }
                        if (canAscendIntoCalls) {
                            result.add(IncomingCallerMarker(navigationAnchor, methodNode))
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Each option's isEnabled gates the marker of its direction in collectSlowLineMarkers.
         */
        val OUTGOING_OPTION = Option("zendeno.outgoing", "Outgoing calls", OutgoingCallsMarker.OUTGOING_ICON)
        val INCOMING_OPTION = Option("zendeno.incoming", "Incoming calls", IncomingCallerMarker.INCOMING_ICON)
    }
}
