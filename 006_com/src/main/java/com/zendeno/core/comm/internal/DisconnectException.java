/*
 * IOException used for an ordinary, expected disconnect, told apart from other I/O failures by its
 * type.
 */
package com.zendeno.core.comm.internal;

import java.io.IOException;

public class DisconnectException extends IOException {
    public DisconnectException() {
        super("regular disconnect");
    }
}
