/*
 * Popup menu bound to one item of the owner's list. setItem chooses the item; showing the menu
 * rebuilds it and hiding it clears the item's selected flag. In both cases the item's row index is
 * then passed to describeAt.
 */
package com.zendeno.frontend.d.b.b.list;

import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.d.display.InitializableMenu;

import javax.swing.ListModel;

public abstract class PopupMenuHandler<R extends NamedItem> extends InitializableMenu {

    private SelectableListView<?, ?, R, ?> owner;
    private R item;

    public PopupMenuHandler(SelectableListView<?, ?, R, ?> owner) {
        this.owner = owner;
    }

    protected SelectableListView<?, ?, R, ?> buildMenu() {
        return owner;
    }

    public R checkInitialized() {
        return item;
    }

    public void setItem(R item) {
        this.item = item;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            rebuild();
        } else {
            // Hiding requires that a non-null item was set through setItem.
            item.setSelected(false);
        }
        super.setVisible(visible);

        ListContentView<?, R> list = (ListContentView<?, R>) owner.getHost();
        ListModel model = list.getListModel();
        // Compares by identity and stops at the first match; describeAt is not called if the item
        // is no longer in the model.
        for (int index = 0; index < model.getSize(); index++) {
            if (model.getElementAt(index) == item) {
                list.describeAt(index);
                break;
            }
        }
    }
}
