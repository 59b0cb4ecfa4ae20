/*
 * Adds nothing to FlagCommand; the constructor only forwards the flag.
 */
package com.zendeno.core.comm.message;

public class ModeCommand extends FlagCommand {
    public ModeCommand(boolean flag) {
        super(flag);
    }
}
