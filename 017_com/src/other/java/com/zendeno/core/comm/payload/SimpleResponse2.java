/*
 * A TreeReply variant whose only change is returning true from isExtended.
 */
package com.zendeno.core.comm.payload;

public class SimpleResponse2 extends TreeReply {

    @Override
    protected boolean isExtended() {
        return true;
    }
}
