/*
 * Callback that the renderers ask whether address details should be shown.
 */
package com.zendeno.frontend.heapwalker.references3;

public interface ReferenceViewContext {
    //~ Methods --------------------------------------------------------------------------------------------------------

    boolean showDetails();
}
