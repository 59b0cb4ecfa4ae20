/*
 * Toggles a ZoomablePanel between fit-to-window and fixed-scale modes; its icon, name and tooltip
 * show the mode a click switches to.
 */
package com.welneria.framework.gui.zoom.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.scroll.ZoomablePanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ZoomFitAction extends ToolbarAction {

    private static final Icon FIT_ICON = CommonIcons.loadCommonIcon("zoom_fit_horizontal_16.png");
    private static final Icon CONTINUE_ICON = CommonIcons.loadCommonIcon("zoom_continue_16.png");

    private ZoomablePanel zoomPanel;

    public ZoomFitAction(ZoomablePanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The flag flips first; applyFitMode then redoes the scale and scroll position and calls
        // refreshLabels.
        zoomPanel.setFitToWindow(!zoomPanel.isFitToWindow());
        zoomPanel.applyFitMode();
    }

    public void refreshLabels() {
        // In fit mode the action offers to continue at a fixed scale, and otherwise to fit the
        // window.
        if (zoomPanel.isFitToWindow()) {
            putValue(SMALL_ICON, CONTINUE_ICON);
            setName4(Messages2.getString("continue.at.fixed.scale.action"));
            putValue(SHORT_DESCRIPTION, Messages2.getString("continue.at.fixed.scale.description"));
        } else {
            putValue(SMALL_ICON, FIT_ICON);
            setName4(Messages2.getString("scale.to.fit.window.action"));
            putValue(SHORT_DESCRIPTION, Messages2.getString("scale.to.fit.window.description"));
        }
        // Disabled while there is no positive target range to fit.
        setEnabled(zoomPanel.getTargetSize() > 0);
        // Removes the button text so it shows only the icon.
        zoomPanel.clearFitButtonText();
    }
}
