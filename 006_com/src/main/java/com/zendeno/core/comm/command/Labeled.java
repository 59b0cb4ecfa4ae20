/*
 * Single-method contract, implemented by LivenessMode to expose its key.
 */
package com.zendeno.core.comm.command;

public interface Labeled {
    public String getKey();
}
