// Stand-in for the IDE's class type, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public abstract class PsiClassType extends PsiType {
    public interface ClassResolveResult {
        PsiClass getElement();
    }

    public abstract ClassResolveResult resolveGenerics();
}
