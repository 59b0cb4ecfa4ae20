// Stand-in for the IDE's class member element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiMember extends NavigatablePsiElement {
    PsiClass getContainingClass();

    boolean hasModifierProperty(String name);
}
