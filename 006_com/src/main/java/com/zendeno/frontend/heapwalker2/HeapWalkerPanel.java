/*
 * Base for heap walker selection panels that show the object graph. It fixes the header text and a
 * one-column layout, and builds a header with the title label, the progress panel and a wrapping
 * explanatory note. Object set updates are ignored, and the panel reports itself as preview-only.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class HeapWalkerPanel
        extends AbstractSelectionPanel
{
    protected HeapWalkerPanel(ViewHost view, boolean link) {
        super(view, link);
    }

    @Override
    protected String getHeaderText() {
        return "Heap Walker Object Graph";
    }

    @Override
    protected String getColumnConstraints() {
        return "[grow]";
    }

    @Override
    protected String getRowConstraints() {
        // Two rows: a top-aligned header row, an unrelated gap, then a row that takes the
        // remaining height.
        return "[align top]unrel[grow]";
    }

    @Override
    protected void layoutHeader(JPanel panel, JLabel label) {
        // The label and the progress panel share the first line; the wrapping note starts a new
        // line and grows across the width.
        panel.add(label, "split 2, gaptop 2");
        panel.add(getProgressPanel(), "gapleft 5");
        panel.add(new WrappingTextLabel("The object graph is not cleared when the current object set is changed. " +
                "You can add objects from different object sets and explore their relationships and connections."),
                "newline, grow, aligny top");
    }

    @Override
    public void updateObjectSetPanel() {
    }

    @Override
    protected boolean isPreviewOnly() {
        return true;
    }
}
