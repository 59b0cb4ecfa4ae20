package com.zendeno.integrations.idea.base;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.zendeno.integrations.protocol.NavigationRequest;

/**
 * Resolves the class and member that a navigation request names and opens it in the editor.
 */
class NavigateReadTask implements Computable<Boolean>
{
    final PsiNavigationHandler handler;
    final Project project;
    final NavigationRequest request;

    NavigateReadTask(PsiNavigationHandler handler, Project project, NavigationRequest request) {
        this.handler = handler;
        this.project = project;
        this.request = request;
    }

    @Override
    public Boolean compute() {
        PsiClass targetClass = PsiNavigationHandler.resolveClass(handler, project, request);
        if (targetClass == null) {
            return false;
        }
        PsiMember targetMember = PsiNavigationHandler.resolveMember(handler, targetClass, request);
        Navigatable target = targetMember != null ? targetMember : targetClass;
        ApplicationManager.getApplication().invokeLater(new NavigateWindowTask(this, target));
        return true;
    }
}
