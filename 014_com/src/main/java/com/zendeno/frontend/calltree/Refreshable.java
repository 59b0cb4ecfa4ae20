package com.zendeno.frontend.calltree;

/**
 * Any view that reflects some aspect of the calltree data.
 */
public interface Refreshable {

    /**
     * Reloads whatever the view shows from the current call tree data.
     */
    void refresh();

}
