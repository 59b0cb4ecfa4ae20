/*
 * Reads exactly as RecordList does and inherits its record list and its pending and final answers
 * unchanged.
 */
package com.zendeno.core.comm.messages;

public class HeapCommand extends RecordList {

    public HeapCommand() {
    }
}
