/*
 * Info card that the probe panel shows when the agent interface is below the level a probe needs.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.views.InfoCard;

public class JavaVersionCard extends InfoCard<MainWindow> {

    public JavaVersionCard(ProbeListPanel host) {
        super("This probe requires at least Java 1.6", host);
    }

}
