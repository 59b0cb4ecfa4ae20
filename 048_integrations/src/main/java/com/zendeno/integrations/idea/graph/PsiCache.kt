/*
 * Memoises PSI lookups made while matching code to method nodes: lambda positions per class, JVM
 * class names per class, and node maps per class name built on first request. The three getters
 * are synchronized and keep their entries for the cache's lifetime. isSameContext tracks the last
 * class seen and is not synchronized.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLambdaExpression
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.getJvmClassName
import com.zendeno.integrations.idea.util.getNonSerializableLambdas

class PsiCache(private val file: PsiFile?, private var myCurrentClass: PsiClass) {

    private val lambdaIndexes = LinkedHashMap<PsiClass, Map<PsiLambdaExpression, Int>>()
    private val classNames = LinkedHashMap<PsiClass, String>()
    private val nodeCaches = LinkedHashMap<String, Map<PsiElement, MethodNode<MethodDescriptor>>>()

    @Synchronized
    fun getLambdaIndex(
        parentClass: PsiClass,
        lambda: PsiLambdaExpression,
        methodLevel: Boolean
    ): Int {
        // A lambda's index is its position among the class's non-serializable lambdas, so the
        // third one gets 2; an absent lambda gives -1. methodLevel only affects the first
        // computation per class, and later calls reuse that map.
        val indexes = lambdaIndexes.getOrPut(parentClass) {
            val nonSerializableLambdas = getNonSerializableLambdas(parentClass, methodLevel)
            nonSerializableLambdas.withIndex().associateTo(LinkedHashMap(), { Pair(it.value, it.index) })
        }
        return indexes[lambda] ?: -1
    }

    @Synchronized
    fun getClassName(parentClass: PsiClass): String = classNames.getOrPut(parentClass) { parentClass.getJvmClassName() }

    /**
     * function runs only when className has no entry yet, and its map is stored for later calls.
     */
    @Synchronized
    fun getNodeCache(
        className: String,
        function: () -> HashMap<PsiElement, MethodNode<MethodDescriptor>>
    ): Map<PsiElement, MethodNode<MethodDescriptor>> = nodeCaches.getOrPut(className, function)

    /**
     * The remembered class is replaced on every call, so each answer compares against the previous
     * call's class. It is also true when the class belongs to this cache's file.
     */
    fun isSameContext(otherClass: PsiClass): Boolean {
        val oldClass = myCurrentClass
        myCurrentClass = otherClass
        return otherClass == oldClass || file == otherClass.containingFile
    }
}
