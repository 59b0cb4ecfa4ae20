// Stand-in for the IDE's method signature, which only the IntelliJ IDEA host supplies.
package com.intellij.psi.util;

import com.intellij.psi.PsiType;

public interface MethodSignature {
    String getName();

    PsiType[] getParameterTypes();
}
