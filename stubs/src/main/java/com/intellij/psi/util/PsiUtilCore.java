// Stand-in for the IDE's PSI helpers, which only the IntelliJ IDEA host supplies.
package com.intellij.psi.util;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiUtilCore {
    /** The language of the element at the offset, or null if there is none. */
    public static Language getLanguageAtOffset(PsiFile file, int offset) {
        PsiElement element = file.findElementAt(offset);
        return element == null ? null : element.getLanguage();
    }
}
