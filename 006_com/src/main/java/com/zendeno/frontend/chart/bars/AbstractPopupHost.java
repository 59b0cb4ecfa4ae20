/*
 * Base for a menu tied to a BarPanel and one ListItem; each show or hide scrolls the panel's bar
 * view to the row that holds that item.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.core.model2.ListItem;
import com.zendeno.frontend.export.BaseMenu;

import javax.swing.ListModel;

public abstract class AbstractPopupHost extends BaseMenu
{
    private BarPanel owner;

    private ListItem model;

    public AbstractPopupHost(BarPanel barPane)
    {
        this.owner = barPane;
    }

    protected BarPanel getOwner()
    {
        return owner;
    }

    public ListItem getModel()
    {
        return model;
    }

    public void setModel(ListItem item)
    {
        this.model = item;
    }

    @Override
    public void setVisible(boolean atVisible)
    {
        // Hiding resets the item's hidden flag, so setModel must have been called first.
        if (!atVisible) {
            model.setHidden(false);
        }
        super.setVisible(atVisible);

        BarView barPanel = owner.getBarView();
        ListModel listModel = barPanel.getModel();
        int max = listModel.getSize();
        // Rows are matched by identity, and only the first match is scrolled to; if the item is
        // absent, nothing scrolls.
        for (int i = 0; i < max; i++) {
            if (listModel.getElementAt(i) == model) {
                barPanel.adjustScroll(i);
                break;
            }
        }
    }
}
