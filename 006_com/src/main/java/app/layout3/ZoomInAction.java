/*
 * Action that doubles the zoom model's value each time it fires.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomInAction extends AbstractAction
{

    private final ZoomModel zoomModel;

    ZoomInAction(ZoomModel zoomModel, String _name)
    {
        super(_name);
        this.zoomModel = zoomModel;
    }

    public void actionPerformed(ActionEvent ev)
    {
        // For example, 1255 tenths of a percent becomes 2510.
        zoomModel.setZoom(2 * zoomModel.getZoom());
    }
}
