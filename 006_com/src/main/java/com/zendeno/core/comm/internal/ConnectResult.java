/*
 * Outcomes of one connect attempt; the retry loop maps each to an event.
 */
package com.zendeno.core.comm.internal;

enum ConnectResult {
    SUCCESS,
    IOEXCEPTION,
    UNKNOWNHOSTEXCEPTION,
    NO_VALID_PORT

}
