package com.zendeno.integrations.idea.source

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.zendeno.integrations.util.NavigationTarget

/**
 * Finds the element of a class that a navigation target names (a method, constructor, initializer or lambda),
 * for one source language.
 */
interface ElementFinder {
    /**
     * Returns null when no element matches or the indicator was cancelled.
     */
    fun findNavigatableElement(psiClass: PsiClass, navigationTarget: NavigationTarget, indicator: ProgressIndicator): NavigatablePsiElement?
}
