package com.zendeno.integrations.idea.source

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtPackageDirective
import org.jetbrains.kotlin.psi.KtPropertyAccessor

/**
 * Key calculators for the Kotlin elements that getKeyCalculator distinguishes: each one owns the key names that start
 * with the prefix of its element kind.
 */
sealed class KeyProvider(val element: PsiElement, private val prefix: String) : KeyCalculator {
    override fun keyPrefix(): String = prefix

    override fun accepts(keyName: String): Boolean = keyName.startsWith(prefix)

    class PackageKeyProvider(element: KtPackageDirective) : KeyProvider(element, "package:")
    class ObjectKeyProvider(element: KtObjectDeclaration) : KeyProvider(element, "object:")
    class LambdaKeyProvider(element: KtFunctionLiteral) : KeyProvider(element, "lambda:")
    class ClassKeyProvider(element: KtClass) : KeyProvider(element, "class:")
    class ConstructorKeyProvider(element: KtConstructor<*>) : KeyProvider(element, "constructor:")
    class FunctionKeyProvider(element: KtNamedFunction) : KeyProvider(element, "function:")
    class AccessorKeyProvider(element: KtPropertyAccessor) : KeyProvider(element, "accessor:")
}

/**
 * The calculator of elements that have no keys: it owns no key name.
 */
object NoOpMethodKeyFilter : KeyCalculator {
    override fun keyPrefix(): String = ""

    override fun accepts(keyName: String): Boolean = false
}
