/*
 * Filter panel tied to a memory view. A class selection from the panel becomes the view's
 * recording mode, while text filter segments go to the session's filter store for the selected
 * target.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.CallTreeFilterPanel;
import com.zendeno.frontend.views2.MemoryView;

import java.util.List;

public class ViewOptionsPanel extends CallTreeFilterPanel<SessionFrame> {
    private MemoryView sessionHolder;

    public ViewOptionsPanel(MemoryView sessionHolder) {
        super(sessionHolder.getFrame());
        this.sessionHolder = sessionHolder;

        applyFilter(defaultFilter);
    }

    @Override
    protected void applyCallTreeFilter(ClassSelection selection) {
        sessionHolder.setRecordingMode(selection);
    }

    @Override
    protected boolean applyFilter(List<String> segments) {
        return getFrame().getSessionConf().getFilterStore().applyFilter(getSelectedTarget(), segments);
    }
}
