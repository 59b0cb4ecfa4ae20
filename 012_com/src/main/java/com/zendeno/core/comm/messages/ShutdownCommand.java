/*
 * A RecordList subclass with no added members.
 */
package com.zendeno.core.comm.messages;

public class ShutdownCommand extends RecordList {
}
