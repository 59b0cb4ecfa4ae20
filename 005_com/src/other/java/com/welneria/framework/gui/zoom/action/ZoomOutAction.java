/*
 * Makes each click raise the panel's zoom level, which multiplies the scale by 10^(1/3) so each
 * pixel covers more of the model, anchored at the viewport centre.
 */
package com.welneria.framework.gui.zoom.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.scroll.HorizontalAnchor;
import com.welneria.framework.gui.scroll.ZoomablePanel;

import java.awt.event.ActionEvent;

public class ZoomOutAction extends ToolbarAction {

    private ZoomablePanel zoomPanel;

    public ZoomOutAction(ZoomablePanel zoomPanel) {
        this.zoomPanel = zoomPanel;
        setName4(Messages2.getString("zoom.out.action"));
        putValue(SMALL_ICON, CommonIcons.loadCommonIcon("zoom_out_16.png"));
        putValue(SHORT_DESCRIPTION, Messages2.getString("zoom.out.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // nextZoomInLevel raises the level; from fit mode it rounds the exact level up and leaves
        // fit mode.
        zoomPanel.zoomAt(zoomPanel.nextZoomInLevel(), HorizontalAnchor.CENTER);
    }
}
