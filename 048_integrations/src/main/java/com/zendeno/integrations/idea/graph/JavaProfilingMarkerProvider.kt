/*
 * Finds the profiling-graph method node that belongs to a Java PSI element, so the line-marker
 * base class can attach markers to it. Lookup keys join a class name, a member name and the JVM
 * parameter signature. They are built inside read actions because they walk the PSI. Class names
 * and lambda numbers come from the per-class cache that the index supplies.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassInitializer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import com.zendeno.annotations.PluginComponent
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.substringUntil

@PluginComponent
class JavaProfilingMarkerProvider : ZendeNoLineMarkerProvider() {
    override fun getCallTarget(element: PsiElement) = element

    override fun findMethodNode(element: PsiElement, graph: MethodNodeIndex): MethodNode<MethodDescriptor>? {
        val parent = element.parent

        // The checks run in order. A class with no constructors uses its class key, and a name
        // identifier inside a method uses the method key. A lambda takes the first match among its
        // two candidate keys. Any other element goes to findNodeForElement with its nearest
        // enclosing class, or gives null when there is no enclosing class.
        return if (element is PsiClass && (element as PsiClass).constructors.isEmpty()) {
            graph.findNode(getClassKey(element as PsiClass, graph))
        } else if (element is PsiIdentifier && parent is PsiMethod) {
            graph.findNode(getMethodKey(parent as PsiMethod, graph))
        } else if (element is PsiLambdaExpression) {
            graph.findFirstNode(getLambdaKeys(element as PsiLambdaExpression, graph))
        } else {
            PsiTreeUtil.getParentOfType(element, PsiClass::class.java)?.let { graph.findNodeForElement(element, it, graph.getCache(it).getClassName(it)) }
        }
    }

    /**
     * Returns the name identifier for methods, otherwise the element itself.
     */
    override fun getCallerTarget(element: PsiElement): PsiElement {
        return ((element as? PsiMethod)?.nameIdentifier ?: element)
    }

    private fun getClassKey(pc: PsiClass, graph: MethodNodeIndex): String? {
        return ApplicationManager.getApplication().runReadAction(JavaProfilingMarkerProviderClosure(pc, graph))
    }

    /**
     * Builds a key such as a.B.run followed by the signature part. The dot is added only when a
     * containing class gave a name, so a method without one yields only its name and signature.
     */
    private fun getMethodKey(method: PsiMethod, index: MethodNodeIndex): String = ApplicationManager.getApplication().runReadAction(
        Computable {
            StringBuilder().apply {
                method.containingClass
                    ?.let { psiClass -> append(index.getCache(psiClass).getClassName(psiClass)) }
                if (isNotEmpty()) {
                    append('.')
                }
                append(JVMNameUtil.getJVMMethodName(method))
                appendMethodSignature(this, method)
            }.toString()
        })

    /**
     * Tries the key whose owner is the nearest enclosing element (possibly another lambda) first,
     * then the key built from the surrounding member; a key whose index is negative comes back
     * null and is dropped.
     */
    private fun getLambdaKeys(expression: PsiLambdaExpression, graph: MethodNodeIndex): List<String> = ApplicationManager.getApplication().runReadAction(
        Computable {
            listOfNotNull(
                getLambdaKey(expression, graph, false),
                getLambdaKey(expression, graph, true)
            )
        })

    private fun getLambdaKey(expression: PsiLambdaExpression, graph: MethodNodeIndex, skipLambdas: Boolean): String? {
        return StringBuilder().apply {
            PsiTreeUtil.getParentOfType(expression, PsiClass::class.java)
                ?.let { psiClass ->
                    val cache = graph.getCache(psiClass)
                    append(cache.getClassName(psiClass))
                    append('.')
                    append("lambda$")
                    val owner = getLambdaOwner(expression, skipLambdas)
                    // Owner tag: class initializers and static fields give static, instance fields
                    // and constructors give new, and other methods give their own name. Anything
                    // else, including an enclosing lambda, gives null.
                    val str = when (owner) {
                        is PsiClassInitializer -> "static"
                        is PsiField -> if ((owner as PsiField).hasModifierProperty("static")) "static" else "new"
                        is PsiMethod -> if ((owner as PsiMethod).isConstructor) "new" else (owner as PsiMethod).name
                        else -> "null"
                    }
                    append(str)
                    append('$')
                    val descriptor: ClassDescriptor? = graph.getClassDescriptors()[cache.getClassName(psiClass)]
                    val lambdaStart = descriptor?.lambdaStart ?: 0
                    // Numbering counts as contiguous only when the descriptor allows it (or there
                    // is no descriptor) and no positive start offset is set.
                    val contiguous = (descriptor?.lambdaContiguous ?: true) && lambdaStart <= 0
                    val lambdaIndex = cache.getLambdaIndex(psiClass, expression, contiguous)
                    if (lambdaIndex < 0) {
                        return null
                    }
                    // Example: for class a.B, owner run, index 1 and lambdaStart 2, the key is
                    // a.B.lambda$run$3(); with lambdaStart 0 the same lambda gives
                    // a.B.lambda$run$1().
                    append(lambdaIndex + Math.max(0, lambdaStart))
                    append("()")
                }
        }.toString()
    }

    companion object {
        private val baseElementClasses: Array<Class<out NavigatablePsiElement>> = arrayOf(PsiClassInitializer::class.java, PsiField::class.java, PsiMethod::class.java)
        /**
         * Adding PsiLambdaExpression lets the nearest enclosing lambda count as the owner when
         * lambdas are not skipped.
         */
        private val lambdaElementClasses: Array<Class<out NavigatablePsiElement>> = baseElementClasses + PsiLambdaExpression::class.java
    }

    // With skipLambdas, enclosing lambdas are passed over and the surrounding member is returned.
    private fun getLambdaOwner(expression: PsiLambdaExpression, skipLambdas: Boolean): NavigatablePsiElement? {
        val element: PsiElement = expression
        val cs = if (skipLambdas) baseElementClasses else lambdaElementClasses
        return PsiTreeUtil.getParentOfType(element, *cs)
    }

    private fun appendMethodSignature(builder: StringBuilder, method: PsiMethod) {
        // The JVM signature is cut at ')' by substringUntil, so the return type is not part of the
        // key.
        builder.append(com.intellij.debugger.engine.JVMNameUtil.getJVMSignature(method).toString().substringUntil(')'))
    }
}
