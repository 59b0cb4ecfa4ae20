/*
 * Heap view panel whose only addition is a typed getter that returns the dump context handed to
 * the base panel.
 */
package com.zendeno.frontend.heap;

import com.zendeno.frontend.common.ui.panels.AbstractViewPanel;
import com.zendeno.frontend.ProfilingSession;

public class HeapPanel extends AbstractViewPanel<ProfilingSession> {

    public HeapPanel(DumpContext heapView) {
        super(heapView);
    }

    public DumpContext getHeapView() {
        return (DumpContext)getContext();
    }

}
