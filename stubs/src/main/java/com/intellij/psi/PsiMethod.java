// Stand-in for the IDE's method element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.psi.util.MethodSignature;

public interface PsiMethod extends PsiMember {
    boolean isConstructor();

    PsiIdentifier getNameIdentifier();

    MethodSignature getSignature(PsiSubstitutor substitutor);
}
