// Stand-in for the IDE's class element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiClass extends PsiMember {
    String getQualifiedName();

    PsiClass getSuperClass();

    PsiClass findInnerClassByName(String name, boolean checkBases);

    PsiClassInitializer[] getInitializers();

    PsiMethod[] getConstructors();

    PsiMethod[] getMethods();

    PsiMethod[] findMethodsByName(String name, boolean checkBases);
}
