/*
 * Makes each click lower the panel's zoom level, which divides the scale by 10^(1/3) so each pixel
 * covers less of the model, anchored at the viewport centre.
 */
package com.welneria.framework.gui.zoom.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.scroll.HorizontalAnchor;
import com.welneria.framework.gui.scroll.ZoomablePanel;

import java.awt.event.ActionEvent;

public class ZoomInAction extends ToolbarAction {

    private ZoomablePanel zoomPanel;

    public ZoomInAction(ZoomablePanel zoomPanel) {
        this.zoomPanel = zoomPanel;
        setName4(Messages2.getString("zoom.in.action"));
        putValue(SMALL_ICON, CommonIcons.loadCommonIcon("zoom_in_16.png"));
        putValue(SHORT_DESCRIPTION, Messages2.getString("zoom.in.description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // nextZoomOutLevel lowers the level; from fit mode it rounds the exact level down and
        // leaves fit mode.
        zoomPanel.zoomAt(zoomPanel.nextZoomOutLevel(), HorizontalAnchor.CENTER);
    }
}
