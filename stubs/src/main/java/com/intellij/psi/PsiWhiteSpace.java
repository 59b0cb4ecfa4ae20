// Stand-in for the IDE's white space element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
