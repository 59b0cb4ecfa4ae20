// Stand-in for the IDE's JVM name utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.debugger.engine;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.PsiTreeUtil;

public class JVMNameUtil {
    /**
     * The binary name of a top-level or member class, or null for local and anonymous classes, whose names the
     * compiler numbers.
     */
    public static String getClassVMName(PsiClass psiClass) {
        if (psiClass == null || psiClass instanceof PsiAnonymousClass) {
            return null;
        }
        PsiClass containingClass = psiClass.getContainingClass();
        if (containingClass == null) {
            return PsiTreeUtil.getParentOfType(psiClass, PsiClass.class) == null ? psiClass.getQualifiedName() : null;
        }
        String outerName = getClassVMName(containingClass);
        return outerName == null ? null : outerName + '$' + psiClass.getName();
    }

    public static JVMName getJVMQualifiedName(PsiClass psiClass) {
        return debugProcess -> psiClass.getQualifiedName();
    }
}
