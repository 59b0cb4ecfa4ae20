/*
 * Toolbar action for the time-resolved histogram view, labelled "Time". Its command key picks one
 * of three targets: an external-snapshot notice when the session controller is external, the
 * inherited key when the displayed configuration has chrono data, and "noChronoNotice" otherwise.
 */
package com.zendeno.frontend.heap.actions2;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heap.walker.objectset.ViewSwitcher;

import javax.swing.Action;
import javax.swing.Icon;

public class ChronoAction extends SelectionNoticeAction {

    private static final Icon ICON = IconLoader.loadIcon("heap_chrono_16.png");

    public ChronoAction(ViewSwitcher view) {
        super(view, "chrono");
        putValue(Action.NAME, "Time");
        putValue(Action.SHORT_DESCRIPTION, "Show a time-resolved histogram of all objects in the current object set.");
        putValue(Action.SMALL_ICON, ICON);
    }

    @Override
    protected String getCommandKey() {
        // The selectionNotice check in SelectionNoticeAction is reached only through
        // super.getCommandKey(), so it applies only when chrono data is available.
        SessionFrame frame = (SessionFrame) getButtonSize().getHeapWalker().getSessionFrame();
        if (frame.getController().isExternal()) {
            return getButtonText() + "externalSnapshotNotice";
        }
        else {
            if (frame.getDisplayedConf().isChronoAvailable()) {
                return super.getCommandKey();
            }
            return "noChronoNotice";
        }
    }

    @Override
    public Object getDisabledNotice() {
        return "noChronoNotice";
    }

}
