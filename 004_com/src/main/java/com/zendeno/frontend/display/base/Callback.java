/*
 * Declares one no-argument notification method, onUpdate, for implementers to receive.
 */
package com.zendeno.frontend.display.base;

public interface Callback {
    void onUpdate();
}
