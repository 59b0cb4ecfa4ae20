// Stand-in for the IDE's element filter, which only the IntelliJ IDEA host supplies.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public interface PsiElementFilter {
    boolean isAccepted(PsiElement element);
}
