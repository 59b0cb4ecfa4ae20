/*
 * Callback interface with a single notifyUpdate method.
 */
package com.zendeno.frontend.widgets;

public interface UpdateListener {
    public void notifyUpdate();
}
