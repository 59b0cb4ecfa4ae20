package com.zendeno.integrations.idea.base;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * Accepts the anonymous classes whose enclosing class is the container, in source order; their position gives the
 * number of a class name such as Outer$1.
 */
class ClassElementFilter implements PsiElementFilter
{
    final PsiNavigationHandler handler;
    final PsiClass container;

    ClassElementFilter(PsiNavigationHandler handler, PsiClass container) {
        this.handler = handler;
        this.container = container;
    }

    @Override
    public boolean isAccepted(PsiElement element) {
        return element instanceof PsiAnonymousClass && PsiTreeUtil.getParentOfType(element, PsiClass.class) == container;
    }
}
