package com.zendeno.frontend.chart.selection;

import com.zendeno.core.metrics2.Row2;
import com.zendeno.frontend.widgets.MenuBase;

import javax.swing.ListModel;

/**
 * Popup for a selected list item.
 * When it is hidden, the item is deselected and its row in the {@link ListViewBase} is scrolled into view.
 */
public abstract class ListDetailPanel<R extends Row2> extends MenuBase
{
    private SelectableListPanel<?, ?, R, ?> owner;
    private R selected;

    public ListDetailPanel(SelectableListPanel<?, ?, R, ?> owner) {
        this.owner = owner;
    }

    protected SelectableListPanel<?, ?, R, ?> getPanel() {
        return owner;
    }

    public R getSelected() {
        return selected;
    }

    public void setSelected(R selected) {
        this.selected = selected;
    }

    @Override
    public void setVisible(boolean onOff) {
        // Hiding requires a selected item, which is deselected before the popup closes.
        if (!onOff) selected.setSelected(false);

        super.setVisible(onOff);

        // Runs on show and on hide. The first row holding the same instance is scrolled into view.
        ListViewBase list = owner.getOwner();
        ListModel model = list.getListModel();
        for (int i = 0; i < model.getSize(); i++) {
            if (model.getElementAt(i) == selected) {
                list.scrollToRow(i);
                break;
            }
        }
    }
}
