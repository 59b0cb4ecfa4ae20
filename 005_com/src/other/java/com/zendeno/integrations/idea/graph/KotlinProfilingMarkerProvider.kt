/*
 * Resolves Kotlin PSI elements to call graph nodes by taking the key from
 * SourceNameResolver.methodKey. The result is null for non-Kotlin elements, for elements with no
 * key, and for keys the graph lacks.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.source.SourceNameResolver
import org.jetbrains.kotlin.psi.KtElement

@Marker
class KotlinProfilingMarkerProvider : MarkerProviderBase() {

	override fun getNavigationElement(element: PsiElement): PsiElement? {
		return element
	}

	/**
	 * Declarations that own a name anchor on their identifier, or on themselves when the
	 * identifier is null.
	 */
	override fun getAnchor(element: PsiElement): PsiElement? = when (element) {
		is PsiNameIdentifierOwner -> element.nameIdentifier ?: element
		else -> element
	}

	override fun getMethodNode(element: PsiElement, graph: CallGraph): MethodNode<MethodDescriptor>? {
		if (element is KtElement) {
			SourceNameResolver.methodKey(element)?.let { graph.findMethodNode(it) }?.let { return it }
		}
		return null
	}

}
