// Stand-in for the IDE's gutter marker that merges with others on the same line, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import java.util.List;

import javax.swing.Icon;

public abstract class MergeableLineMarkerInfo<T extends PsiElement> extends LineMarkerInfo<T> {
    public MergeableLineMarkerInfo(T element, TextRange textRange, Icon icon, int updatePass,
                                   Function<? super T, String> tooltipProvider, GutterIconNavigationHandler<T> navHandler,
                                   GutterIconRenderer.Alignment alignment) {
        super(element, textRange, icon, updatePass, tooltipProvider, navHandler, alignment);
    }

    public abstract boolean canMergeWith(MergeableLineMarkerInfo<?> info);

    public abstract Icon getCommonIcon(List<MergeableLineMarkerInfo<T>> infos);

    public abstract Function<? super T, String> getCommonTooltip(List<MergeableLineMarkerInfo<T>> infos);
}
