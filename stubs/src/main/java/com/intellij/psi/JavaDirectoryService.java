// Stand-in for the IDE's Java view of directories, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaDirectoryService {
    private static final JavaDirectoryService INSTANCE = new JavaDirectoryService();
    private final Map<PsiDirectory, PsiPackage> packages = new ConcurrentHashMap<>();

    public static JavaDirectoryService getInstance() {
        return INSTANCE;
    }

    /** The host registers the package a directory holds. */
    public void setPackage(PsiDirectory directory, PsiPackage psiPackage) {
        packages.put(directory, psiPackage);
    }

    public PsiPackage getPackage(PsiDirectory directory) {
        return packages.get(directory);
    }
}
