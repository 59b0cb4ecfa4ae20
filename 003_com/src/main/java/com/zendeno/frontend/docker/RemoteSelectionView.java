package com.zendeno.frontend.docker;

import java.awt.Window;
import java.util.List;

/**
 * A view that lets the user select a container.
 */
public interface RemoteSelectionView {
    /** Reset the view to its initial state. */
    void reset();

    /** Set the available items. */
    void setItems(List<Container> items);

    /** Called to show or hide the view. */
    void setVisible(boolean visible);

    boolean isReady();

    /** The selected container, may be null. */
    Container getSelection();

    /** The window that owns the view. */
    Window getOwnerWindow();

    /** The options used when searching for containers. */
    ContainerSearch.ContainerOptions getConnectionParams();
}
