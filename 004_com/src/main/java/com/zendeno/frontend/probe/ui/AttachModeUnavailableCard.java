/*
 * Placeholder card telling the user the probe is not available in attach mode, built only from a
 * localized label and the owning probe session view.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ButtonPanelBase;

public class AttachModeUnavailableCard extends ButtonPanelBase<MainWindow> {

    public AttachModeUnavailableCard(ProbeSessionView probePanel) {
        super(FrontendMessages.getMessage("probe.not.available.in.attach.mode.label"), probePanel);
    }

}
