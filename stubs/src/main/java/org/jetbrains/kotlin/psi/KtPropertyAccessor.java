// Stand-in for the Kotlin plug-in's property accessor (getter or setter) element, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

public interface KtPropertyAccessor extends PsiElement {
}
