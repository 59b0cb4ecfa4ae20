/*
 * Placeholder card telling the user the probe is not available for the current JVM, built from a
 * localized label and the owning view.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ButtonPanelBase;

public class JvmUnsupportedCard extends ButtonPanelBase<MainWindow> {

    public JvmUnsupportedCard(ProbeSessionView probePanel) {
        super(FrontendMessages.getMessage("probe.not.available.for.current.jvm"), probePanel);
    }

}
