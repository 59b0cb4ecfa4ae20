/*
 * Maps Java PSI elements to method nodes of an applied graph by building textual keys inside read
 * actions. A class with no declared constructor gets "<classKey>.<init>()". A method name
 * identifier gets the class key, the JVM method name and the cut JVM signature. A lambda gets
 * "<classKey>.lambda$<owner>$<index>()". Any other element is looked up through its enclosing
 * class and that class's key.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassInitializer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.util.PsiTreeUtil
import com.zendeno.annotation.IntegrationTag
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.SignatureUtil

@IntegrationTag
class JavaProfilingMarkerProvider : ProfilingMarkerProvider() {

    /**
     * The branches are tested in order. A class without constructors matches before any fallback,
     * and only identifiers whose parent is a method use the method key.
     */
    override fun findMethodNode(element: PsiElement, graph: AppliedGraph) =
        element.parent.let { notNavigationTarget ->
            when {
                // For example, a class key "a.B" yields "a.B.<init>()", while an empty class key
                // yields just "<init>()".
                element is PsiClass && element.constructors.isEmpty() -> graph.getNode(buildConstructorKey(element, graph))
                element is PsiIdentifier && notNavigationTarget is PsiMethod -> graph.getNode(buildMethodKey(notNavigationTarget, graph))
                element is PsiLambdaExpression -> graph.getNode(buildLambdaKey(element, graph))
                else -> PsiTreeUtil.getParentOfType(element, PsiClass::class.java)?.let { psiClass ->
                    graph.getNode(element, psiClass, graph.classKeyResolver(psiClass).getKey(psiClass))
                }
            }
        }

    /**
     * Methods are marked on their name identifier; every other element is marked on itself.
     */
    override fun getMarkerElement(element: PsiElement): PsiElement? = (element as? PsiMethod)?.nameIdentifier ?: element
    override fun getNameTarget(element: PsiElement) = element

    private fun buildConstructorKey(pc: PsiClass, graph: AppliedGraph) =
        ApplicationManager.getApplication().runReadAction(Computable<String> {
            val sb = StringBuilder()
            sb.append(graph.classKeyResolver(pc).getKey(pc))
            if (sb.isNotEmpty()) sb.append('.')
            sb.append("<init>()")
            sb.toString()
        })

    private fun buildMethodKey(method: PsiMethod, graph: AppliedGraph) = ApplicationManager.getApplication().runReadAction(Computable<String> {
        val sb = StringBuilder()
        // A method with no containing class produces a key that starts directly with the method
        // name and has no leading dot.
        method.containingClass?.let { pCls -> sb.append(graph.classKeyResolver(pCls).getKey(pCls)) }
        if (sb.isNotEmpty()) sb.append('.')
        // apply on the builder appends the signature to the same builder, right after the JVM
        // method name.
        sb.append(JVMNameUtil.getJVMMethodName(method)).apply { appendJvmSignature(sb, method) }
        sb.toString()
    })

    private fun buildLambdaKey(expression: PsiLambdaExpression, graph: AppliedGraph): String? = ApplicationManager.getApplication().runReadAction(Computable<String?> {
        val sb = StringBuilder()
        val pCls = PsiTreeUtil.getParentOfType(expression, PsiClass::class.java)
        // A lambda outside any class returns an empty string, not null.
        if (pCls != null) {
            val keyResolver = graph.classKeyResolver(pCls)
            sb.append(keyResolver.getKey(pCls))
            sb.append('.')
            sb.append("lambda$")
            val pred = PsiTreeUtil.getParentOfType(expression, PsiClassInitializer::class.java, PsiField::class.java, PsiMethod::class.java, PsiLambdaExpression::class.java)
            // Any class initializer and any static field give "static". Instance fields and
            // constructors give "new", and a method gives its name. An enclosing lambda, or no
            // enclosing member at all, gives "null".
            sb.append(when (pred) {
                is PsiClassInitializer -> "static"
                is PsiField -> if (pred.hasModifierProperty(PsiModifier.STATIC)) "static" else "new"
                is PsiMethod -> if (pred.isConstructor) "new" else pred.name
                else -> "null"
            }).append('$')
            // The class descriptor's lambda start offset and contiguity decide how the lambda index is counted
            val cachedDesc = graph.getDescriptors()[keyResolver.getKey(pCls)] as ClassDescriptor?
            val lambdaStart = cachedDesc?.lambdaStart ?: 0
            // Elvis binds tighter than &&. So counting is contiguous only when the descriptor
            // allows it, or is missing, and the start is zero or negative.
            val contiguous = cachedDesc?.lambdaContiguous ?: true && lambdaStart <= 0
            val index = keyResolver.lambdaIndex(pCls, expression, contiguous)
            if (index >= 0) {
                // For example, index 2 with lambdaStart 3 appends "5()". A negative start adds
                // nothing.
                sb.append(index + Math.max(0, lambdaStart))
                sb.append("()")
                return@Computable sb.toString()
            }
            // A negative index from the resolver makes the whole key null.
            return@Computable null
        }
        sb.toString()
    })

    private fun appendJvmSignature(builder: StringBuilder, method: PsiMethod) {
        val sig = JVMNameUtil.getJVMSignature(method).toString()
        builder.append(SignatureUtil.truncateAfter(sig, ')'))
    }
}
