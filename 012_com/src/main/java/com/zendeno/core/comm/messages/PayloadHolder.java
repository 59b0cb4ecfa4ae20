/*
 * Concrete AbstractFrameMessage with no added members, so it reads the deduplicated ClassHeapStats
 * set.
 */
package com.zendeno.core.comm.messages;

public class PayloadHolder extends AbstractFrameMessage {
}
