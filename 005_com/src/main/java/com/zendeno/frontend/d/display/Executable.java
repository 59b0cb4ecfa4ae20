package com.zendeno.frontend.d.display;

/**
 * Interface for "closures".
 */
public interface Executable {

    /**
     * Runs the closure's action.
     */
    void execute2();
}
