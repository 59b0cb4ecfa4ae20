// Stand-in for the Kotlin plug-in's source file element, which only the Kotlin plug-in of the IntelliJ IDEA host supplies.
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiFile;

import org.jetbrains.kotlin.name.FqName;

public interface KtFile extends PsiFile {
    FqName getPackageFqName();
}
