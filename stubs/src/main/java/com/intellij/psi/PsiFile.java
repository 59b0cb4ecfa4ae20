// Stand-in for the IDE's source file element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    VirtualFile getVirtualFile();

    String getName();

    FileViewProvider getViewProvider();

    PsiElement findElementAt(int offset);

    /** The directory holding the file; the host's files know it. */
    default PsiDirectory getContainingDirectory() {
        return null;
    }
}
