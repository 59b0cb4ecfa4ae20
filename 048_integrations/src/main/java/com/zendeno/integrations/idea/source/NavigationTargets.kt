package com.zendeno.integrations.idea.source

import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.zendeno.integrations.idea.util.loadClassFile
import com.zendeno.integrations.util.NavigationTarget
import kotlinx.coroutines.runBlocking

/**
 * The target with the enclosing method and line of the class file that holds it (for lambdas and
 * local classes), read from the project's compiler output; null when the class file is not found.
 */
fun resolveNavigationTarget(target: NavigationTarget, project: Project): NavigationTarget? = runBlocking {
    com.zendeno.integrations.util.resolveNavigationTarget(target) { loadClassFile(it, project) }
}

/**
 * The project's class with the target's class name.
 */
fun findPsiClass(target: NavigationTarget, project: Project): PsiClass? =
    JavaPsiFacade.getInstance(project).findClass(target.className, GlobalSearchScope.allScope(project))
