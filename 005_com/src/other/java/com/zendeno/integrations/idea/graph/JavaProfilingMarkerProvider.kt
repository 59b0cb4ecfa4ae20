/*
 * Maps Java PSI elements to CallGraph method nodes by building the graph's string keys inside read
 * actions. A class without constructors gets its class name plus <init>(). A method's name
 * identifier gets its class name, JVM method name and signature. A lambda gets a synthetic name
 * from its class, context and index. Any other element is looked up by position within its
 * enclosing class.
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
import com.zendeno.annotations.Marker
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.NameUtil
import com.zendeno.integrations.idea.util.StringUtil
import kotlin.math.max

@Marker
class JavaProfilingMarkerProvider : MarkerProviderBase() {

	override fun getAnchor(element: PsiElement): PsiElement? = element

	/**
	 * Navigation goes to a method's name identifier, falling back to the method itself when it has
	 * none.
	 */
	override fun getNavigationElement(element: PsiElement): PsiElement? {
		if (element is PsiMethod) {
			val nameIdentifier = element.nameIdentifier
			return nameIdentifier ?: element
		}
		return element
	}

	override fun getMethodNode(element: PsiElement, graph: CallGraph): MethodNode<MethodDescriptor>? {
		val parent = element.parent
		return when {
			// Such a class still has an implicit no-argument constructor in bytecode, which is why
			// this is keyed as <init>().
			element is PsiClass && element.constructors.isEmpty() -> graph.findMethodNode(getClassKey(element, graph))
			element is PsiIdentifier && parent is PsiMethod -> graph.findMethodNode(getMethodKey(parent, graph))
			element is PsiLambdaExpression -> graph.findMethodNode(getLambdaKey(element, graph))
			else -> PsiTreeUtil.getParentOfType(element, PsiClass::class.java)?.let { pc -> graph.findMethodNodeAt(element, pc, graph.resolverFor(pc).className(pc))}
		}
	}

	private fun getClassKey(pc: PsiClass, graph: CallGraph) =
		ApplicationManager.getApplication().runReadAction(Computable {
			StringBuilder().apply {
				append(graph.resolverFor(pc).className(pc))
				if (!isEmpty()) append('.')
				append("<init>()")
			}.toString()
		})

	private fun getMethodKey(method: PsiMethod, graph: CallGraph): String =
		ApplicationManager.getApplication().runReadAction(Computable {
			StringBuilder().apply {
				method.containingClass?.let { graph.resolverFor(it).className(it) }?.also { append(it) }
				if (!isEmpty()) append('.')
				append(JVMNameUtil.getJVMMethodName(method))
				appendSignature(method)
			}.toString()
		})

	private fun getLambdaKey(expression: PsiLambdaExpression, graph: CallGraph): String? {
		return ApplicationManager.getApplication().runReadAction(Computable {
			StringBuilder().apply {
				PsiTreeUtil.getParentOfType(expression, PsiClass::class.java)?.let { pc ->
					val resolver = graph.resolverFor(pc)
					append(resolver.className(pc)).append('.').append(NameUtil.lambdaPrefix())
					// The nearest enclosing initializer, field, method or lambda names the
					// context. Initializers and static fields give static, instance fields and
					// constructors give new, and other methods give their own name. Anything else,
					// including an enclosing lambda, gives null.
					append(when (val context = PsiTreeUtil.getParentOfType(expression, PsiClassInitializer::class.java, PsiField::class.java, PsiMethod::class.java, PsiLambdaExpression::class.java)) {
						is PsiClassInitializer -> "static"
						is PsiField -> if (context.hasModifierProperty(PsiModifier.STATIC)) "static" else "new"
						is PsiMethod -> if (context.isConstructor) "new" else context.name
						else -> "null"
					})
					append('$')
					val descriptor = graph.classDescriptors()[resolver.className(pc)]
					val lambdaStart = descriptor?.lambdaStart ?: 0
					// If lambdaIndex returns a negative value, the whole key becomes null.
					// Contiguous numbering is requested only when the descriptor allows it (or is
					// missing) and lambdaStart is at most zero.
					val signatureIndex = resolver.lambdaIndex(pc, expression, (descriptor?.lambdaContiguous ?: true) && lambdaStart <= 0).let { if (it < 0) return@Computable null else it}
					// The index is offset by lambdaStart clamped at zero. For example, index 2
					// with lambdaStart 5 gives 7, while index 2 with lambdaStart -1 gives 2.
					append(signatureIndex + max(0, lambdaStart))
					append("()")
				}
			}.toString()
		})
	}

	private fun StringBuilder.appendSignature(method: PsiMethod) {
		// Only the JVM signature's text up to ')' is kept, so the return type is dropped.
		append(StringUtil.upTo(JVMNameUtil.getJVMSignature(method).toString(), ')'))
	}

}
