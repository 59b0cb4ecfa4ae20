/*
 * Resolves Kotlin elements to graph nodes through the key computed by KotlinElementResolver.
 * Non-Kotlin elements and elements without a key give null. Markers sit on the element itself,
 * while the name target prefers the element's name identifier.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.zendeno.annotation.IntegrationTag
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.source.KotlinElementResolver
import org.jetbrains.kotlin.psi.KtElement

@IntegrationTag
class KotlinProfilingMarkerProvider : ProfilingMarkerProvider() {

    override fun getNameTarget(element: PsiElement): PsiElement? {
        // Falls back to the element when the owner has no name identifier.
        if (element is PsiNameIdentifierOwner) return element.nameIdentifier ?: element
        return element
    }

    override fun getMarkerElement(element: PsiElement): PsiElement = element

    override fun findMethodNode(element: PsiElement, graph: AppliedGraph): MethodNode<MethodDescriptor>? =
        if(element is KtElement) KotlinElementResolver.resolveKey(element)?.let(graph::getNode) else null

}
