/*
 * Gutter marker for a PSI element that uses the incoming-call icon. The public constructor wraps
 * the method node in an IncomingCallsGraph and passes that same object twice to
 * NavigationLineMarker.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.util.IconLoader
import com.intellij.psi.PsiElement
import com.intellij.util.Function
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import javax.swing.Icon

class IncomingCallerMarker private constructor(element: PsiElement, incomingCalls: IncomingCallsGraph) :
    NavigationLineMarker(element, INCOMING_ICON, incomingCalls, incomingCalls) {
    constructor(element: PsiElement, methodNode: MethodNode<MethodDescriptor>) :
            this(element, IncomingCallsGraph(methodNode))

    companion object {
        val INCOMING_ICON: Icon = IconLoader.getIcon("/icons/zendeno_incoming_12.png")
    }
}
