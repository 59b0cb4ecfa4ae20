/*
 * Toolbar action tied to one level of a sort options source: performing it applies that level's
 * sort with true, and disabling it while its level is the sorted column reapplies the current sort
 * with false. The small icon starts as the default icon and updateIcon switches it to the up or
 * down arrow.
 */
package com.zendeno.frontend.view.display.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.display.SortOptionsSource;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomStepAction extends ToolbarAction {

    private static final Icon upIcon = DialogUtil.getIcon("up_16.png");
    private static final Icon downIcon = DialogUtil.getIcon("down_16.png");

    private SortOptionsSource ruler;
    private int level;

    public ZoomStepAction(SortOptionsSource ruler, String name, int level) {
        this.ruler = ruler;
        this.level = level;
        setName(name);
        putValue(SMALL_ICON, FrontendUtil.defaultIcon);
        putValue(SHORT_DESCRIPTION, name);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Resets the small icon to the default one, as the constructor does.
     */
    public void newToggleButton() {
        putValue(SMALL_ICON, FrontendUtil.defaultIcon);
    }

    public void updateIcon(boolean highest) {
        putValue(SMALL_ICON, highest ? upIcon : downIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ruler.applySort(getLevel(), true);
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
        // enabled is the inherited field that super.setEnabled has just updated, so this runs only
        // when the action turns disabled.
        if (level == ruler.getSortedColumn() && !enabled) {
            ruler.applySort(ruler.getCurrentSort(), false);
        }
    }
}
