/*
 * Finds the profiled method node for Kotlin PSI elements. Markers sit on a declaration's name
 * identifier, and navigation keeps the element itself. A node is looked up by the key from
 * KotlinElementKeys in the applied graph.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.source.KotlinElementKeys
import org.jetbrains.kotlin.psi.KtElement

@Instrumented
class KotlinProfilingMarkerProvider : PsiMarkerProvider() {
  override fun getMarkerElement(element: PsiElement): PsiElement {
    return if (element is PsiNameIdentifierOwner) {
      // nameIdentifier can be null, and then the whole element carries the marker.
      element.nameIdentifier ?: element
    } else {
      element
    }
  }

  override fun getNavigationElement(element: PsiElement) = element

  override fun getMarkerNode(element: PsiElement, graph: AppliedGraph): MethodNode<MethodDescriptor>? {
    if (element is KtElement) {
      val key = KotlinElementKeys.getKey(element)

      // Non-Kotlin elements and elements without a key get no node, so they get no marker.
      if (key != null) {
        return graph[key]
      }
    }

    return null
  }
}
