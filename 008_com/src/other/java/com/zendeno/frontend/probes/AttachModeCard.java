/*
 * Info card that the probe panel shows when a probe cannot be used in attach mode.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.views.InfoCard;

public class AttachModeCard extends InfoCard<MainWindow> {

    public AttachModeCard(ProbeListPanel host) {
        super("This probe is not available in attach mode", host);
    }

}
