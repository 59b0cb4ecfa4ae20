/*
 * Maps a method graph's nodes to keys built from class name, method name and signature, and ties
 * selected nodes to PSI elements in source files. Signature lookups use a map built once in the
 * constructor. Element lookups load the compiled class file and find each method's line number.
 * They then pick the first non-whitespace element on that source line and assign it to the node.
 * The element-to-node maps are built lazily per class name and stored in a cache that is kept only
 * while the same PsiClass context is requested.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.getLineNumber
import com.zendeno.integrations.idea.util.loadClassFile
import com.zendeno.integrations.idea.util.nextNonWhitespaceSibling
import com.zendeno.integrations.idea.util.substringUntil

/** Index for method nodes by method signature and class name. */
class MethodNodeIndex(
    val graph: MethodGraph<MethodDescriptor>,
    val cpuConfiguration: GraphConfiguration.CpuConfiguration,
    val sessionId: String,
) {
  /**
   * With duplicate keys the later node replaces the earlier one. For example, class a.B and method
   * lambda$run$0 give a key starting "a.B.lambda$run$0" and ending in "()", because lambda keys
   * drop the parameter types.
   */
  private val nodesBySignature =
      graph.nodes.associateBy {
        val methodDescriptor = it.methodDescriptor

        buildString {
          append(methodDescriptor.classDescriptor.name)
          // Checks the builder itself, so the dot is added only when the class name is not empty.
          if (isNotEmpty()) {
            append('.')
          }
          append(methodDescriptor.name)
          if (methodDescriptor.name.startsWith("lambda$")) {
            append(methodDescriptor.signature.substringBefore('('))
            append('(')
            append(')')
          } else {
            append(methodDescriptor.signature.substringUntil(')'))
          }
        }
      }

  /**
   * Nodes of the same class collapse to one entry; the last descriptor seen for a name is kept.
   */
  private val classesByName =
      graph.nodes.associate { it.methodDescriptor.classDescriptor.let { classDescriptor -> classDescriptor.name to classDescriptor } }

  fun getClassDescriptors(): Map<String, ClassDescriptor> = classesByName

  /**
   * Returns the node for the earliest signature in list order that has a match; a null or empty
   * list gives null.
   */
  fun findFirstNode(signatures: List<String>?): MethodNode<MethodDescriptor>? {
    signatures?.forEach { signature ->
      nodesBySignature[signature]?.let {
        return it
      }
    }
    return null
  }

  fun findNode(signature: String?) = signature?.let { nodesBySignature[it] }

  fun findNodeForElement(
      element: PsiElement,
      rootElement: PsiClass,
      signature: String?
  ): MethodNode<MethodDescriptor>? {

    if (signature != null) {
      // The signature argument is looked up as a class name in getElementNodeMap.
      return getElementNodeMap(rootElement, signature)?.get(element)
    }
    return null
  }

  private fun getElementNodeMap(
      psiClass: PsiClass,
      name: String
  ): Map<PsiElement, MethodNode<MethodDescriptor>>? {
    // Classes absent from the graph get null without touching the cache or loading a class file.
    if (classesByName.containsKey(name)) {
      return getCache(psiClass).getNodeCache(name) { mapElementsToNodes(psiClass, name) }
    }
    return null
  }

  private fun mapElementsToNodes(
      element: PsiElement,
      name: String
  ): HashMap<PsiElement, MethodNode<MethodDescriptor>> {
    val map = HashMap<PsiElement, MethodNode<MethodDescriptor>>()
    // If no class file can be loaded, the map stays empty and no element maps to a node.
    val classFile = loadClassFile(name, element.project) ?: return map

    graph.nodes.asSequence()
        .filter { it.methodDescriptor.classDescriptor.name == name }
        .filter { matchesElement(it.methodDescriptor, element) }
        .forEach { node ->
          val methodDescriptor = node.methodDescriptor
          val method =
              classFile.methods.find {
                it.name == methodDescriptor.name && it.descriptor == methodDescriptor.signature
              }
          val lineNumber = getLineNumber(method)
          if (lineNumber != null) {
            val firstUnmapped =
                nextUnmappedElement(map, findLineElement(element, lineNumber - 1))
            if (firstUnmapped != null) {
              map[firstUnmapped] = node
            }
          }
        }
    return map
  }

  // in Java sources only nested lambdas and static initializers are matched by line number
  private fun matchesElement(descriptor: MethodDescriptor, element: PsiElement): Boolean {
    val name = descriptor.name
    // For Java, only names with more than two '$' match: lambda$a$b$0 has three and passes, while
    // lambda$run$0 has two and fails. All names pass in other languages.
    return if (element.language.id == "JAVA") {
      (name.startsWith("lambda\$") && name.count { it == '$' } > 2) || name == "<clinit>"
    } else {
      true
    }
  }

  private fun nextUnmappedElement(
      map: Map<PsiElement, MethodNode<MethodDescriptor>>,
      element: PsiElement?
  ): PsiElement? {
    return if (element != null && map.containsKey(element)) {
      // Walks forward through siblings and returns null once they run out.
      nextUnmappedElement(map, element.nextSibling)
    } else {
      element
    }
  }

  private fun findLineElement(element: PsiElement, lineNumber: Int): PsiElement? {
    val containingFile = element.containingFile ?: return null
    val doc =
        PsiDocumentManager.getInstance(containingFile.project).getDocument(containingFile)
            ?: return null
    val lineStartOffset = doc.getLineStartOffset(lineNumber)
    val lineElement = containingFile.viewProvider.findElementAt(lineStartOffset) ?: return null
    // The element at the line start can be indentation whitespace, so in that case the next
    // non-whitespace sibling is used instead.
    return if (doc.getLineNumber(lineElement.textOffset) == lineNumber &&
        lineElement !is PsiWhiteSpace)
        lineElement
    else lineElement.nextNonWhitespaceSibling()
  }

  private var cache: PsiCache? = null

  /**
   * Holds a single entry: a PsiClass from another context replaces the stored cache, and any maps
   * built for the old one are dropped.
   */
  fun getCache(psiClass: PsiClass): PsiCache {
    val current = cache
    return (if (current != null && current.isSameContext(psiClass)) current
    else PsiCache(psiClass.containingFile, psiClass)).also { cache = it }
  }
}
