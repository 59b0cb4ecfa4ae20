// Stand-in for the IDE's JVM name utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.debugger.engine;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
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

    /** The name of the method in the class file: "<init>" for constructors. */
    public static String getJVMMethodName(PsiMethod method) {
        return method.isConstructor() ? "<init>" : method.getName();
    }

    /** The JVM descriptor of the method's parameters, for example "(I[Ljava/lang/String;)". */
    public static JVMName getJVMSignature(PsiMethod method) {
        StringBuilder signature = new StringBuilder("(");
        for (PsiType type : method.getSignature(PsiSubstitutor.EMPTY).getParameterTypes()) {
            String text = type.getCanonicalText();
            while (text.endsWith("[]")) {
                signature.append('[');
                text = text.substring(0, text.length() - 2);
            }
            switch (text) {
                case "boolean": signature.append('Z'); break;
                case "byte": signature.append('B'); break;
                case "char": signature.append('C'); break;
                case "short": signature.append('S'); break;
                case "int": signature.append('I'); break;
                case "long": signature.append('J'); break;
                case "float": signature.append('F'); break;
                case "double": signature.append('D'); break;
                default: signature.append('L').append(text.replace('.', '/')).append(';');
            }
        }
        String descriptor = signature.append(')').toString();
        return new JVMName() {
            public String getDisplayName(DebugProcessImpl debugProcess) {
                return descriptor;
            }

            @Override
            public String toString() {
                return descriptor;
            }
        };
    }

    public static JVMName getJVMQualifiedName(PsiClass psiClass) {
        return debugProcess -> psiClass.getQualifiedName();
    }
}
