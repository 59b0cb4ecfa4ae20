// Stand-in for the IDE's code block element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
}
