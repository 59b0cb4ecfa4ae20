/*
 * Gutter marker for outgoing calls; its public constructor builds an OutgoingCallsAnalysis and
 * passes it both as click handler and as tooltip provider.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.util.IconLoader
import com.intellij.psi.PsiElement
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import javax.swing.Icon

class OutgoingCallsMarker private constructor(element: PsiElement, analysis: OutgoingCallsAnalysis) :
        NavigationLineMarker(element, OUTGOING_ICON, analysis, analysis) {

    constructor(element: PsiElement, methodNode: MethodNode<MethodDescriptor>) : this(element, OutgoingCallsAnalysis(methodNode))

    companion object {
        // Also used as the icon of the outgoing gutter option.
        val OUTGOING_ICON: Icon = IconLoader.getIcon("/icons/zendeno_outgoing_12.png")
    }
}
