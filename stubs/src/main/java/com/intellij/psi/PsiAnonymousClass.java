// Stand-in for the IDE's anonymous class element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiAnonymousClass extends PsiClass {
}
