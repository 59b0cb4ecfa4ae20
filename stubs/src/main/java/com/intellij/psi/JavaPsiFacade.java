// Stand-in for the IDE's Java class lookup, which only the IntelliJ IDEA host supplies.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class JavaPsiFacade {
    private static final Map<Project, JavaPsiFacade> FACADES = new WeakHashMap<>();
    private final Map<String, PsiClass> classes = new ConcurrentHashMap<>();

    public static synchronized JavaPsiFacade getInstance(Project project) {
        return FACADES.computeIfAbsent(project, p -> new JavaPsiFacade());
    }

    public PsiElementFactory getElementFactory() {
        return new PsiElementFactory();
    }

    public void addClass(PsiClass psiClass) {
        classes.put(psiClass.getQualifiedName(), psiClass);
    }

    public PsiClass findClass(String qualifiedName, GlobalSearchScope scope) {
        return classes.get(qualifiedName);
    }
}
