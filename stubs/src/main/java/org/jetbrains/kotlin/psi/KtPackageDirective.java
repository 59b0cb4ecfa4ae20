// Stand-in for the Kotlin plug-in's package directive element, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

public interface KtPackageDirective extends PsiElement {
}
