/*
 * Placeholder for the heap walker graph slot when there is nothing to draw, asking the user to add
 * objects from the reference views. It has no toolbar, and it returns null for its view action,
 * default action, both menus and export source. The content is a white panel that centers a
 * one-line sentence whose middle part is a link label for the heap walker's references action.
 */
package com.zendeno.frontend.views4;

import com.welneria.framework.gui.ViewLinkLabel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heapwalker.view.main.HeapWalkerView;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.widgets.ExportableView;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GraphNoticePanel extends SelectionViewBase {

    public static final String graphNoticeName = "graphNotice";

    public GraphNoticePanel(HeapWalkerView heapWalkerView) {
        super(heapWalkerView, false);
        buildView();
    }

    @Override
    protected boolean showsToolbar() {
        return false;
    }

    @Override
    protected ViewAction getViewAction() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        // Push gaps on both sides of the single column and row center the message horizontally and
        // vertically.
        MigLayout layout = new MigLayout ("", "push[]push", "push[]push");
        JPanel boxPanel = new JPanel(layout);
        boxPanel.setBackground(Color.WHITE);
        HeapWalkerView hw = getHeapWalkerView();
        // "split" puts this label, the link and the closing label in one cell, so the sentence
        // stays on one line.
        boxPanel.add(new JLabel("Please add objects from the"), "split");
        // A derived copy of the heap walker's references action, shown as a clickable link inside
        // the sentence.
        ViewLinkLabel panel = ViewLinkLabel.create(hw.getReferencesAction().derive(false), true);
        boxPanel.add(panel);
        boxPanel.add(new JLabel("reference views to show a graph"));
        return boxPanel;
    }

    @Override
    protected Action getDefaultAction() {
        return null;
    }

    @Override
    protected MenuBuilder getPrimaryMenu() {
        return null;
    }

    @Override
    protected MenuBuilder getSecondaryMenu() {
        return null;
    }

    @Override
    public ExportableView getDataSource() {
        return null;
    }
}
