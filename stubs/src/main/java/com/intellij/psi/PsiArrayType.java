// Stand-in for the IDE's array type, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public class PsiArrayType extends PsiType {
    private final PsiType componentType;

    public PsiArrayType(PsiType componentType) {
        this.componentType = componentType;
    }

    public PsiType getComponentType() {
        return componentType;
    }

    @Override
    public String getCanonicalText() {
        return componentType.getCanonicalText() + "[]";
    }
}
