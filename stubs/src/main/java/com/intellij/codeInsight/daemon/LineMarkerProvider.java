// Stand-in for the IDE's provider of gutter markers, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

public interface LineMarkerProvider {
    LineMarkerInfo<?> getLineMarkerInfo(PsiElement element);

    void collectSlowLineMarkers(List<PsiElement> elements, Collection<LineMarkerInfo<PsiElement>> result);
}
