/*
 * Finds the source element that a NavigationTarget names inside a PsiClass by dispatching on its
 * JVM method name. The cases are the static initializer, a constructor, a lambda with a lambda$
 * name, or an ordinary method. A null or empty name walks up the superclass chain. A canceled
 * progress indicator stops the search with null. Constructors and methods match by the parameter
 * part of their JVM descriptors only.
 */
package com.zendeno.integrations.idea.source

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.zendeno.integrations.idea.util.getNonSerializableLambdas
import com.zendeno.integrations.idea.util.substringUntil
import com.zendeno.integrations.util.NavigationTarget

object NavigationResolver : ElementFinder {

    override fun findNavigatableElement(
        psiClass: PsiClass,
        navigationTarget: NavigationTarget,
        indicator: ProgressIndicator
    ): NavigatablePsiElement? {
        return resolveElement(psiClass, navigationTarget, indicator)
    }


    private fun resolveElement(psiClass: PsiClass?, navigationTarget: NavigationTarget, indicator: ProgressIndicator): NavigatablePsiElement? {
        // Checked again on each recursive step, so a cancel also cuts the superclass walk short.
        if (indicator.isCanceled) {
            return null
        }
        val methodName = navigationTarget.methodName
        val methodSignature = navigationTarget.methodDescriptor

        return when {
            psiClass == null -> null
            methodName == "<clinit>" -> findStaticInitializer(psiClass) as NavigatablePsiElement?
            methodName == "<init>" -> findConstructor(psiClass, methodSignature!!) as NavigatablePsiElement?
            methodName != null && methodName.startsWith("lambda$") -> findLambda(
                psiClass, methodName, navigationTarget.lambdaStart,
                navigationTarget.lambdaContiguous
            )
            methodName.isNullOrEmpty() -> {
                // At a class with no superclass this yields null.
                psiClass.superClass?.let{ resolveElement(it, navigationTarget, indicator)}
            }
            else -> findMethod(psiClass, methodName, methodSignature!!) as NavigatablePsiElement?
        }
    }

    private fun findStaticInitializer(psiClass: PsiClass): PsiMember? {
        val initializers = psiClass.initializers
        for (initializer in initializers) {
            if (initializer.hasModifierProperty(PsiModifier.STATIC)) {
                return initializer
            }
        }
        return null
    }

    private fun findConstructor(psiClass: PsiClass, signature: String): PsiMember? {
        return psiClass.constructors.firstOrNull {
            matchesSignature(it, signature)
        }
    }


    private fun findLambda(psiClass: PsiClass, name: String, lambdaStart: Int, lambdaContiguous: Boolean): NavigatablePsiElement? {
        return try {
            // Only names with exactly two dollar signs, such as lambda$run$3, resolve; the
            // trailing number is the lambda counter.
            when (name.count { it == '$' }) {
                2 -> {
                    val methodName = name.substringAfterLast("$")
                    val startVal = if (lambdaStart >= 0) lambdaStart else 0
                    // The counter is offset by lambdaStart, with negatives treated as zero:
                    // lambda$run$3 with lambdaStart 1 gives index 2.
                    val lambdaIndex = methodName.toInt() - startVal

                    // getOrNull returns null when the index falls outside the lambda list.
                    getNonSerializableLambdas(psiClass, lambdaContiguous && lambdaStart <= 0)
                        .getOrNull(lambdaIndex) as NavigatablePsiElement?
                }
                else -> null
            }
        } catch (e: NumberFormatException) {
            // A non-numeric suffix, such as lambda$run$x, makes toInt throw and gives null.
            null
        }
    }

    private fun findMethod(psiClass: PsiClass, name: String, signature: String): PsiMember? {
        // Inherited methods are excluded, so superclasses are reached only through the empty-name
        // branch.
        val methods = psiClass.findMethodsByName(name, false)
        return methods.firstOrNull {
            !it.isConstructor && matchesSignature(it, signature)
        }
    }

    private fun matchesSignature(method: PsiMethod, signature: String): Boolean {
        // Only text up to the closing parenthesis is compared, so (ILjava/lang/String;)V matches
        // (ILjava/lang/String;)Z.
        return signature.substringUntil(')') == JVMNameUtil.getJVMSignature(method).toString().substringUntil(')')
    }


}
