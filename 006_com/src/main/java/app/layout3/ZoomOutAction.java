/*
 * Action that halves the zoom model's value each time it fires.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomOutAction extends AbstractAction
{

    private final ZoomModel zoomModel;

    ZoomOutAction(ZoomModel zoomModel, String _name)
    {
        super(_name);
        this.zoomModel = zoomModel;
    }

    public void actionPerformed(ActionEvent ev)
    {
        // Integer division drops the remainder: 1255 becomes 627, and 1 becomes 0.
        zoomModel.setZoom(zoomModel.getZoom() / 2);
    }
}
