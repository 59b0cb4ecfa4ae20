/*
 * Concrete EntryListMessage2 with no added members, so it reads a flagged list of DepthRecord
 * entries.
 */
package com.zendeno.core.comm.messages;

public class PingCommand extends EntryListMessage2 {
}
