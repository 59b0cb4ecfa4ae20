// Stand-in for the IDE's type substitutor, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiSubstitutor {
    PsiSubstitutor EMPTY = type -> type;

    PsiType substitute(PsiType type);
}
