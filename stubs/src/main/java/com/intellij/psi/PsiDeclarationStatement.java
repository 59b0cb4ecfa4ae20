// Stand-in for the IDE's declaration statement element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiDeclarationStatement extends PsiElement {
}
