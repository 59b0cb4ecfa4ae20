// Stand-in for the Kotlin plug-in's lambda literal element, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

import java.util.List;

public interface KtFunctionLiteral extends PsiElement {
    List<KtParameter> getValueParameters();
}
