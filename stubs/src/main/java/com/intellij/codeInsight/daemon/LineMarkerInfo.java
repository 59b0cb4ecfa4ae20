// Stand-in for the IDE's gutter marker of a source element, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import javax.swing.Icon;

public class LineMarkerInfo<T extends PsiElement> {
    private final T element;
    private final TextRange range;
    private final Icon icon;
    private final int updatePass;
    private final Function<? super T, String> tooltipProvider;
    private final GutterIconNavigationHandler<T> navigationHandler;
    private final GutterIconRenderer.Alignment alignment;

    public LineMarkerInfo(T element, TextRange range, Icon icon, int updatePass, Function<? super T, String> tooltipProvider,
                          GutterIconNavigationHandler<T> navHandler, GutterIconRenderer.Alignment alignment) {
        this.element = element;
        this.range = range;
        this.icon = icon;
        this.updatePass = updatePass;
        this.tooltipProvider = tooltipProvider;
        this.navigationHandler = navHandler;
        this.alignment = alignment;
    }

    public T getElement() {
        return element;
    }

    public Icon getIcon() {
        return icon;
    }

    public GutterIconNavigationHandler<T> getNavigationHandler() {
        return navigationHandler;
    }

    public String getLineMarkerTooltip() {
        return tooltipProvider == null ? null : tooltipProvider.fun(element);
    }
}
