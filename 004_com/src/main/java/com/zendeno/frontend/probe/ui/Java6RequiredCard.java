/*
 * Placeholder card telling the user the probe needs Java 6, built only from a localized label and
 * the owning probe session view.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ButtonPanelBase;

public class Java6RequiredCard extends ButtonPanelBase<MainWindow> {

    public Java6RequiredCard(ProbeSessionView probePanel) {
        super(FrontendMessages.getMessage("probe.requires.java.6.label"), probePanel);
    }

}
