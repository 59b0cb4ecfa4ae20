// Stand-in for the IDE's view of a file's elements, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

public interface FileViewProvider {
    PsiElement findElementAt(int offset);
}
