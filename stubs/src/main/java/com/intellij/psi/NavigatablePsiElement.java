// Stand-in for the IDE's navigatable program structure element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.pom.Navigatable;

public interface NavigatablePsiElement extends PsiElement, Navigatable {
    String getName();
}
