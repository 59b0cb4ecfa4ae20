/*
 * Adds a default-action callback to the attach panel host contract.
 */
package com.zendeno.frontend.attach;

public interface AttachPanelListener extends AttachPanelHost {
    void performDefaultAction();
}
