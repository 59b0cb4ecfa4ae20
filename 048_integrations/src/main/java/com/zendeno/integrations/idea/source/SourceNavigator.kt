package com.zendeno.integrations.idea.source

import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.zendeno.integrations.commands.NavigationCommand
import com.zendeno.integrations.idea.SessionManager
import com.zendeno.integrations.idea.activateWindow
import com.zendeno.integrations.idea.util.getLineNumber
import com.zendeno.integrations.idea.util.loadClassFile
import com.zendeno.integrations.util.MethodNameAndSignature
import com.zendeno.integrations.util.NavigationTarget
import org.gjt.jclasslib.structures.MethodInfo

/**
 * Entry point that navigates to the source location of a
 * [NavigationTarget]. It first resolves the target, then searches
 * for a matching class in the project and finally uses the [ElementFinder]
 * for the language of the class to navigate to the method or line.
 */
object SourceNavigator {
    /**
     * Navigates to the source position described by the given
     * [navigateCommand]. Returns true if the session of the command was found.
     */
    fun navigateToCommand(navigateCommand: NavigationCommand): Boolean {
        val sessionManager = SessionManager.getInstance()
        val activeSession = sessionManager.findSession(navigateCommand.sessionId)
        if (activeSession != null) {
            val project = activeSession.project
            // The IDE window is brought to the front before the search, even if the target is
            // later not found.
            activateWindow(project)
            val methodName = navigateCommand.methodName
            // The method signature is only carried along when a method name is present.
            val nameAndSignature = methodName?.let { MethodNameAndSignature(it, navigateCommand.methodSignature) }
            var className = navigateCommand.className

            val packageName = navigateCommand.packageName
            // An empty package means the default package, so no leading dot is added.
            if (packageName.isNotEmpty()) {
                className = "$packageName.$className"
            }
            
            navigateToTarget(NavigationTarget(className, navigateCommand.lambdaStart, navigateCommand.lambdaContiguous,
                nameAndSignature), project!!)
            return true
        }
        return false
    }

    /**
     * Runs source resolution for the given target in a modal task, scheduling UI
     * navigation on the event dispatch thread. Shows a notification if the
     * target cannot be located.
     */
    fun navigateToTarget(lookupTypeTarget: NavigationTarget, project: Project) {
        object : Task.Modal(project, "Locating source position", true) {
            override fun run(progressIndicator: ProgressIndicator) {
                progressIndicator.text = "Searching for class " + lookupTypeTarget.className + " ..."
                progressIndicator.isIndeterminate = true
                // PSI and index access must run under a read action. Only the scheduling of
                // navigation happens here; the editor is opened later via invokeLater.
                val targetFound = ApplicationManager.getApplication().runReadAction(Computable<Boolean> {
                    resolveTarget(lookupTypeTarget, progressIndicator, project)
                })
                // Compared with false rather than negated because the read action yields a
                // platform Boolean.
                if (targetFound == false) {
                    val notification = Notification(
                        "ZendeNo source navigation",
                        "Could not locate source position",
                        "The class " + lookupTypeTarget.className + " could not be found",
                        NotificationType.WARNING
                    )
                    notification.notify(project)
                }
            }
        }.queue()
    }

    /**
     * Resolves the target to a [NavigationTarget], locates the corresponding
     * [PsiClass] and tries to navigate to the method or line. Returns true on
     * success.
     */
    private fun resolveTarget(lookupTypeTarget: NavigationTarget, progressIndicator: ProgressIndicator,
                              project: Project): Boolean {
        val resolved = resolveNavigationTarget(lookupTypeTarget, project)
        val effectiveTarget = resolved ?: lookupTypeTarget
        val resolvedClass = findPsiClass(effectiveTarget, project)
        // Cancellation is checked after each potentially long lookup, and a cancelled search
        // returns false.
        if (progressIndicator.isCanceled) {
            return false
        }

        var elementFinder: ElementFinder? = null
        val psiClass = resolvedClass
        if (psiClass != null) {
            val languageId = psiClass.language.id
            // Only Java and Kotlin classes get an element finder. For other languages psiMethod
            // stays null and navigation falls back to a line or the class.
            if ("JAVA" == languageId) {
                elementFinder = NavigationResolver
            } else if ("kotlin" == languageId) {
                elementFinder = MethodElementFinder.instance
            }
        }
        // The method search uses the original target first, so the class the method actually
        // belongs to is preferred over the resolved one. The resolved target is only a fallback
        // here.
        val targetClass = findTargetClass(lookupTypeTarget, resolved, project)
        if (progressIndicator.isCanceled) {
            return false
        }
        if (targetClass != null) {
            val psiMethod = if (elementFinder != null)
                elementFinder.findNavigatableElement(targetClass, lookupTypeTarget, progressIndicator)
            else
                null
            if (progressIndicator.isCanceled) {
                return false
            }
            // Fallback order: the language-specific method element first, then the method's first
            // line from bytecode, then the class itself. The first that succeeds wins, and the
            // later ones are not evaluated.
            if (navigateToElement(psiMethod) || navigateToLine(targetClass, findMethodLine(lookupTypeTarget, project))
                || navigateToElement(targetClass)
            ) {
                return true
            }
        }
        // Last resort, reached when no class was found for the original or resolved target or
        // nothing above succeeded. It is the line from the resolved target in the class found for
        // it. It is false when either is null.
        return navigateToLine(resolvedClass, resolved?.lineNumber)
    }

    /**
     * Locates the [PsiClass] for the given target, retrying with the resolved
     * target if the original lookup fails.
     */
    private fun findTargetClass(originalTarget: NavigationTarget, resolvedTarget: NavigationTarget?, project: Project): PsiClass? {
        var targetClass = findPsiClass(originalTarget, project)
        if (targetClass == null && resolvedTarget != null) {
            targetClass = findPsiClass(resolvedTarget, project)
        }
        return targetClass
    }

    /**
     * Navigates to the given element if it is navigable; the navigation is
     * performed later on the event dispatch thread. Returns true if the
     * element was navigable.
     */
    private fun navigateToElement(element: NavigatablePsiElement?): Boolean {
        if (element != null && element.canNavigate()) {
            // Navigation needs the event dispatch thread, while this runs inside a background read
            // action. Returning true only means it was scheduled.
            ApplicationManager.getApplication().invokeLater(Runnable { element.navigate(true) })
            return true
        }
        return false
    }

    /**
     * Navigates to the given 1-based [lineNumber] in [psiClass]'s source file.
     * Returns true if navigation was scheduled.
     */
    private fun navigateToLine(psiClass: PsiClass?, lineNumber: Int?): Boolean {
        if (psiClass != null && lineNumber != null) {
            ApplicationManager.getApplication().invokeLater(Runnable {
                val linkInfo = OpenFileHyperlinkInfo(
                    psiClass.project, psiClass.containingFile.virtualFile, lineNumber - 1
                )
                linkInfo.navigate(psiClass.project)
            })
            return true
        }
        return false
    }

    /**
     * Determines the line number of the target method via bytecode analysis,
     * or `null` if the method cannot be matched.
     */
    private fun findMethodLine(navigationTarget: NavigationTarget, project: Project): Int? {
        val classFile = loadClassFile(navigationTarget.className, project)
        val signaturePrefix = navigationTarget.methodDescriptor
        // Without a signature no method lookup by bytecode is attempted.
        if (signaturePrefix != null && classFile != null) {
            var methodInfo: MethodInfo? = null
            val methods = classFile.methods
            for (candidate in methods) {
                if (candidate.name == navigationTarget.methodName
                    && candidate.descriptor.startsWith(signaturePrefix)
                ) {
                    methodInfo = candidate
                    break
                }
            }
            // Returns null when no method matched, so the caller tries the next fallback.
            return getLineNumber(methodInfo)
        }
        return null
    }
}
