/*
 * List response built on ArrayListMessage, created either around a given list or empty.
 */
package com.zendeno.core.comm.response;

import java.util.ArrayList;

public class ChildListMessage extends ArrayListMessage {
    public ChildListMessage(ArrayList e) {
        super(e);
    }

    public ChildListMessage() {
    }
}
