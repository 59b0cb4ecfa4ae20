/*
 * List response built on ArrayListMessage, created around a given list or empty.
 */
package com.zendeno.core.comm.response;

import java.util.ArrayList;

public class SnapshotListMessage extends ArrayListMessage {
    public SnapshotListMessage(ArrayList e) {
        super(e);
    }

    public SnapshotListMessage() {
    }
}
