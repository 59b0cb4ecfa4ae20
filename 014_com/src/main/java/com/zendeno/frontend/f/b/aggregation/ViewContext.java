/*
 * Extends the snapshot data bundle with what one side of a comparison needs: a call tree node, the
 * session settings and the recording mode. lookupNodeInfo maps a call tree node to its method info
 * by looking up its node id in the heap object table's object lookup. The SessionConfig kept here
 * is separate from the FilterLevel passed to the superclass.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.snapshot.ClassRegistry;
import com.zendeno.core.snapshot.HeapObjectTable;
import com.zendeno.core.snapshot.SymbolResolver;
import com.zendeno.settings.SessionConfig;

public class ViewContext extends ProfileContext {

    private CallTreeNode node;
    private SessionConfig settings3;
    private MethodRecordingType mode;

    public ViewContext(CallTreeNode node, ClassRegistry profile, HeapObjectTable tree, SymbolResolver summary, SessionConfig settings,
            FilterLevel o, MethodRecordingType mode) {
        super(profile, tree, summary, o);
        this.node = node;
        settings3 = settings;
        this.mode = mode;
    }

    public CallTreeNode getNode() {
        return node;
    }

    /**
     * A null node throws NullPointerException. An unknown id gives whatever the object lookup
     * returns for it.
     */
    public MethodInfo2 lookupNodeInfo(CallTreeNode node) {
        return getTree().getObjects().get(node.getNodeId());
    }

    public SessionConfig getSettings() {
        return settings3;
    }

    public MethodRecordingType getMode() {
        return mode;
    }

}
