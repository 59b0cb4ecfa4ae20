/*
 * A RootNodeReply whose isExtended returns true.
 */
package com.zendeno.core.comm.reply;

public class LogResponse extends RootNodeReply {
    protected boolean isExtended() {
        return true;
    }
}
