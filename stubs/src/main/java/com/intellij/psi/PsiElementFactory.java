// Stand-in for the IDE's factory of Java elements and types, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public class PsiElementFactory {
    public PsiClassType createTypeByFQClassName(String qualifiedName) {
        return new PsiClassType() {
            public String getCanonicalText() {
                return qualifiedName;
            }

            public ClassResolveResult resolveGenerics() {
                return () -> null;
            }
        };
    }
}
