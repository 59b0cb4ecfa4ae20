// Stand-in for the IDE's project view package helpers, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.psi.PsiPackage;

public class PackageUtil {
    public static boolean isPackageDefault(PsiPackage directoryPackage) {
        return directoryPackage.getQualifiedName().isEmpty();
    }
}
