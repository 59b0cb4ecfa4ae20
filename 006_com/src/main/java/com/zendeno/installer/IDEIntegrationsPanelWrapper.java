/*
 * Wraps an IDE integration settings panel, parented to the installer's window, for an installer
 * screen; check passes when no IDE is selected or the panel reports integration done.
 */
package com.zendeno.installer;

import com.install4j.api.Util;
import com.zendeno.frontend.generalsettings.IdeIntegrationPanel2;

import javax.swing.JComponent;

public class IDEIntegrationsPanelWrapper {
    private IdeIntegrationPanel2 panel;

    public IDEIntegrationsPanelWrapper() {
        panel = new IdeIntegrationPanel2(Util.getParentWindow());
    }

    public JComponent getComponent() {
        return panel;
    }
    
    public boolean check() {
        boolean b = panel.isNoIdeSelected();
        return b || panel.isIntegrated();
    }
}
