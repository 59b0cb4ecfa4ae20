// Stand-in for the Kotlin plug-in's named function declaration element, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

public interface KtNamedFunction extends PsiElement {
}
