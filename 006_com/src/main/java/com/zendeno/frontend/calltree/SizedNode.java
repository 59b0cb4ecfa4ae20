/*
 * Diff context that carries an extra size value besides the selection, reader, table and session
 * it passes to the superclass; getSize returns it unchanged.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.view.diff.DiffContext;
import com.zendeno.session.Session;

public class SizedNode extends DiffContext {
    private long size;

    public SizedNode(CallNode2 selection, long size, CallTreeReader tree, ObjectTable value, Session context) {
        super(selection, tree, value, context);
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
