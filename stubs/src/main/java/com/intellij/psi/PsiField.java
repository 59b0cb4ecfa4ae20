// Stand-in for the IDE's field element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiField extends PsiMember {
}
