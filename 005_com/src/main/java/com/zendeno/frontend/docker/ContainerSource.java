/*
 * Contract for a chooser that shows container entries, reports the chosen one and supplies the
 * target query used to list containers.
 */
package com.zendeno.frontend.docker;

import java.awt.Window;
import java.util.List;

public interface ContainerSource {

    void reset();

    void setContainers(List<ContainerEntry> containers);

    void setVisible(boolean visible);

    boolean isReady();

    ContainerEntry getSelected();

    Window getWindow();

    ContainerConnection.TargetSpec getQuery();
}
