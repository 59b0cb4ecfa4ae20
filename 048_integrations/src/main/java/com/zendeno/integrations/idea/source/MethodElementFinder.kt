package com.zendeno.integrations.idea.source

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.zendeno.integrations.util.NavigationTarget

/**
 * Element finder for Kotlin classes: their functions are seen through the class's methods, which
 * are searched as for Java classes.
 */
class MethodElementFinder : ElementFinder {
    override fun findNavigatableElement(psiClass: PsiClass, navigationTarget: NavigationTarget, indicator: ProgressIndicator): NavigatablePsiElement? =
        NavigationResolver.findNavigatableElement(psiClass, navigationTarget, indicator)

    companion object {
        val instance = MethodElementFinder()
    }
}
