/*
 * Contract for detecting name clashes and deriving an unused name from a base.
 */
package com.zendeno.frontend.telemetry3;

public interface NameScope {
    boolean isNameTaken(String name);

    String makeUniqueName(String name);
}
