// Stand-in for the IDE's element utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;

public class PsiUtil {
    public static boolean isInnerClass(PsiClass psiClass) {
        return psiClass.getContainingClass() != null && !psiClass.hasModifierProperty(PsiModifier.STATIC);
    }
}
