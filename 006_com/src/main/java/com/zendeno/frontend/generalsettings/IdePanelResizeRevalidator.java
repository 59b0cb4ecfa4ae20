/*
 * On each resize of the IDE integration panel, marks its wrapping intro label invalid and
 * revalidates the panel, so the label's wrapped height is recomputed for the new width.
 */
package com.zendeno.frontend.generalsettings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class IdePanelResizeRevalidator extends ComponentAdapter {
    final IdeIntegrationPanel2 ownerPanel;

    IdePanelResizeRevalidator(IdeIntegrationPanel2 ownerPanel) {
        this.ownerPanel = ownerPanel;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        ownerPanel.introLabel.invalidate();
        ownerPanel.validate();
    }
}
