/*
 * Maps Kotlin PSI elements to KeyCalculator implementations by their concrete type. It also checks
 * whether the installed Kotlin plugin meets a minimum version.
 */
package com.zendeno.integrations.idea.source

import com.intellij.psi.PsiElement
import com.zendeno.integrations.idea.util.kotlinPluginVersion
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtPackageDirective
import org.jetbrains.kotlin.psi.KtPropertyAccessor

/**
 * Elements of any other type get NoOpMethodKeyFilter.
 */
fun PsiElement.getKeyCalculator(): KeyCalculator {
    return when (this) {
        is KtPackageDirective -> KeyProvider.PackageKeyProvider(this)
        is KtObjectDeclaration -> KeyProvider.ObjectKeyProvider(this)
        is KtFunctionLiteral -> KeyProvider.LambdaKeyProvider(this)
        is KtClass -> KeyProvider.ClassKeyProvider(this)
        is KtConstructor<*> -> KeyProvider.ConstructorKeyProvider(this)
        is KtNamedFunction -> KeyProvider.FunctionKeyProvider(this)
        is KtPropertyAccessor -> KeyProvider.AccessorKeyProvider(this)
        else -> NoOpMethodKeyFilter
    }
}


/**
 * Evaluated once on first access and then reused for the session.
 */
val isNewVersion by lazy {
    isNewerThan(1, 2, 60)
}

fun isNewerThan(major: Int, minor: Int, patch: Int): Boolean {
    val versionPart = { parts: List<String>, req: Int ->
        when {
            // Missing parts count as zero and text after '-' is dropped: "1.3-M1" gives 1, 3, 0.
            parts.size <= req -> 0
            else -> parts[req].substringBefore("-").toInt()
        }
    }

    return kotlinPluginVersion?.let { kotlinVersion ->
        val currentVersion = kotlinVersion.split('.')
        val currentMajor = versionPart(currentVersion, 0)
        // The first differing part decides: 1.3.0 is newer than 1.2.60 at the minor part.
        if (currentMajor != major) return@let currentMajor > major
        val currentMinor = versionPart(currentVersion, 1)
        if (currentMinor != minor) return@let currentMinor > minor
        versionPart(currentVersion, 2) >= patch
    } ?: true
}
