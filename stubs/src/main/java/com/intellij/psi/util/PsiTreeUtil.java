// Stand-in for the IDE's element tree utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PsiTreeUtil {
    public static PsiElement[] collectElements(PsiElement element, PsiElementFilter filter) {
        List<PsiElement> result = new ArrayList<>();
        collect(element, filter, result);
        return result.toArray(new PsiElement[0]);
    }

    private static void collect(PsiElement element, PsiElementFilter filter, List<PsiElement> result) {
        if (element == null) {
            return;
        }
        if (filter.isAccepted(element)) {
            result.add(element);
        }
        PsiElement[] children = element.getChildren();
        if (children != null) {
            for (PsiElement child : children) {
                collect(child, filter, result);
            }
        }
    }

    public static <T extends PsiElement> Collection<T> collectElementsOfType(PsiElement element, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (PsiElement e : collectElements(element, type::isInstance)) {
            result.add(type.cast(e));
        }
        return result;
    }

    public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
        for (PsiElement e = strict ? (element == null ? null : element.getParent()) : element; e != null; e = e.getParent()) {
            if (e == ancestor) {
                return true;
            }
        }
        return false;
    }

    @SafeVarargs
    public static PsiElement skipSiblingsForward(PsiElement element, Class<? extends PsiElement>... elementClasses) {
        next:
        for (PsiElement e = element == null ? null : element.getNextSibling(); e != null; e = e.getNextSibling()) {
            for (Class<? extends PsiElement> c : elementClasses) {
                if (c.isInstance(e)) {
                    continue next;
                }
            }
            return e;
        }
        return null;
    }

    /** The nearest ancestor of any of the given types. */
    @SafeVarargs
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<? extends T>... classes) {
        PsiElement parent = element == null ? null : element.getParent();
        while (parent != null) {
            for (Class<? extends T> type : classes) {
                if (type.isInstance(parent)) {
                    return type.cast(parent);
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> type) {
        for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }
}
