/*
 * A menu action that stands for one sort choice of a SortSource, identified by its index, and
 * marks the sort direction with an up or down arrow or a blank spacer. Performing it applies its
 * index to the target. Disabling it while its index is the target's selected one makes the target
 * switch to its default index.
 */
package com.zendeno.frontend.view.detail.action;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.widgets.SortSource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class MoveItemAction extends AbstractAction {
    
    private static final Icon upIcon = DialogUtil.loadIcon("up_16.png");
    private static final Icon downIcon = DialogUtil.loadIcon("down_16.png");
    
    private SortSource target;
    private int index;

    public MoveItemAction(SortSource view, String text, int index) {
        target = view;
        this.index = index;
        putValue(NAME, text);
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, text);
    }
    
    public int getIndex() {
        return index;
    }
    
    public void resetIcon() {
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
    }
    
    /**
     * True shows the up arrow and false the down arrow; resetIcon puts the blank spacer back.
     */
    public void updateIcon(boolean up) {
        putValue(SMALL_ICON, up ? upIcon : downIcon);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        target.applySort(getIndex(), true);
    }
    
    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
        // a disabled selected item falls back to the default one
        if (index == target.getSelectedIndex()) {
            // enabled is the AbstractAction field that super.setEnabled has just set, so this
            // tests the new value.
            if (!enabled) {
                target.applySort(target.getDefaultIndex(), false);
            }
        }
    }
    
}
