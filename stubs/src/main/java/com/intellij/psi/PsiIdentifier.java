// Stand-in for the IDE's identifier element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiIdentifier extends PsiElement {
}
