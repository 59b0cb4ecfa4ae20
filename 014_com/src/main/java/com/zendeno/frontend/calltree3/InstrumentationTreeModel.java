/*
 * Tree model for instrumentation call trees that never auto-expands and reports dynamic
 * instrumentation only when constructed with the DYNAMIC_INSTRUMENTATION recording type.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.treeview2.TreeNodeModelBase;

public class InstrumentationTreeModel extends TreeNodeModelBase {
    private MethodRecordingType instrumentationType;

    public InstrumentationTreeModel(boolean neverExpand, MethodRecordingType instrumentationType) {
        super(neverExpand);
        this.instrumentationType = instrumentationType;
        // initialize() runs only after the field is assigned, so any override it reaches sees the
        // recording type rather than null.
        initialize();
    }

    @Override
    protected boolean isAutoExpand() {
        return false;
    }

    @Override
    protected boolean isDynamicInstrumentation() {
        return instrumentationType == MethodRecordingType.DYNAMIC_INSTRUMENTATION;
    }
}
