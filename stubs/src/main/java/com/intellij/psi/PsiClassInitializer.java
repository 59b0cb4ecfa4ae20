// Stand-in for the IDE's class initializer element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface PsiClassInitializer extends PsiMember {
}
