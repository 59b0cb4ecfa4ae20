/*
 * Column model for a reference view that lets the view prepare just before the popup opens. It
 * adds the superclass items, then the view's count item and reference item, then a separator, all
 * at normal priority. Subclasses can change the count entries by overriding addCountItems, which
 * addRowItems calls before it adds the reference item.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.menu.ContentElement;
import com.zendeno.frontend.tree.legend.CallTreeView;
import com.zendeno.frontend.tree.legend.ColumnModel;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ReferencesPopupMenu extends ColumnModel {

    public ReferencesPopupMenu(ReferenceView view) {
        super(view);

        addPopupMenuListener(new PopupMenuListener() {
            
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Runs each time the popup is about to show, before it appears.
                view.prepareForPopup();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    protected ReferenceView getReferenceView() {
        return (ReferenceView) super.getTreeView();
    }

    @Override
    protected void addItems(ContentElement contentElement) {
        super.addItems(contentElement);

        addRowItems(contentElement);

        contentElement.addSeparator(ContentElement.PRIORITY_NORMAL);
    }

    protected void addRowItems(ContentElement contentElement) {
        ReferenceView view = getReferenceView();
        addCountItems(contentElement, view);

        contentElement.add(view.getReferenceItem(), ContentElement.PRIORITY_NORMAL);
    }

    protected void addCountItems(ContentElement contentElement, ReferenceView view) {
        contentElement.add(view.getCountItem(), ContentElement.PRIORITY_NORMAL);
    }

    @Override
    protected CallTreeView getTreeView() {
        return getReferenceView();
    }

}
