// Stand-in for the IDE's package element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiPackage extends PsiElement {
    String getQualifiedName();

    PsiClass[] getClasses();
}
