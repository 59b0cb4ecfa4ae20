// Stand-in for the IDE's directory element, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiElement {
    VirtualFile getVirtualFile();

    PsiDirectory[] getSubdirectories();

    PsiFile[] getFiles();
}
