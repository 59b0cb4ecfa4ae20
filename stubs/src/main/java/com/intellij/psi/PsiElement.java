// Stand-in for the IDE's program structure element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
    Project getProject();

    PsiElement getParent();

    PsiElement[] getChildren();

    PsiFile getContainingFile();

    int getTextOffset();

    String getText();

    TextRange getTextRange();

    PsiElement getNextSibling();

    com.intellij.lang.Language getLanguage();
}
