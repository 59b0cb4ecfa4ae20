/*
 * Base gutter marker that puts an icon on the element's text range, with the call graph as click
 * handler and a supplied tooltip.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.intellij.util.Function
import javax.swing.Icon

abstract class NavigationLineMarker(element: PsiElement, icon: Icon, navigator: AbstractCallGraph,
                                    tooltipProvider: Function<PsiElement, String>)
    : MergeableLineMarkerInfo<PsiElement>(element, element.textRange, icon,
        4, tooltipProvider, navigator, GutterIconRenderer.Alignment.LEFT) {

    /**
     * Only markers of the exact same class merge, so outgoing and incoming markers on one line
     * stay apart; a merged group keeps this icon and a fixed tooltip.
     */
    override fun canMergeWith(info: MergeableLineMarkerInfo<*>): Boolean = info.javaClass == javaClass

    override fun getCommonIcon(infos: List<MergeableLineMarkerInfo<PsiElement>>): Icon = icon

    override fun getCommonTooltip(infos: List<MergeableLineMarkerInfo<PsiElement>>): Function<in PsiElement, String> {
        return Function { "Multiple recorded methods" }
    }
}
