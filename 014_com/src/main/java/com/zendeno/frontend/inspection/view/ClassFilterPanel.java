/*
 * Specializes the call-tree filter panel for class filtering in the heap walker. It starts on the
 * second alternate key, keeps the last selection the base class applies, and stores submitted
 * filter lists in the session's class filter settings under the current key.
 */
package com.zendeno.frontend.inspection.view;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.CallTreeFilterPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.Color;
import java.util.List;

public class ClassFilterPanel extends CallTreeFilterPanel<SessionFrame> {
    /**
     * Starts as ClassSelection.EMPTY rather than null, so readers get a usable selection before
     * any filter has been applied.
     */
    private ClassSelection filter = ClassSelection.EMPTY;

    public ClassFilterPanel(HeapWalkerView view) {
        super(view.getSessionFrame());
        setCurrentKey(SECOND_ALTERNATE_KEY);
        setBackground(Color.WHITE);
    }

    @Override
    protected void applyCallTreeFilter(ClassSelection filter) {
        this.filter = filter;
    }

    public ClassSelection getFilter() {
        return filter;
    }

    @Override
    protected boolean submitFilters(List<String> list) {
        return getTarget().getSessionConf().getClassFilterSettings().store(
            getCurrentKey(), list);
    }
}
