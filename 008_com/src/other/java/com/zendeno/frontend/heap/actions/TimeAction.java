/*
 * Opens the time-resolved histogram view, checking keys in order: hprof dumps get an hprof notice,
 * sessions with history enabled fall through to SelectionAction's check, and all others get
 * noChronoNotice.
 */
package com.zendeno.frontend.heap.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.Icon;

public class TimeAction extends SelectionAction {

    private static final Icon TIME_ICON = GuiHelper.loadIcon("heap_chrono_16.png");

    public TimeAction(ProfileViewPanel heap) {
        super(heap, "chrono");
        putValue("Name", "Time");
        putValue(SHORT_DESCRIPTION, "Show a time-resolved histogram of all objects in the current object set.");
        putValue(SMALL_ICON, TIME_ICON);
    }

    @Override
    protected String getViewKey() {
        MainWindow mainWindow = getHeap().getHeapWalker().getMainWindow();

        if (mainWindow.getSession().isHprofDump()) {
            return getNamePrefix() + "hprofNotice";
        }

        if (mainWindow.getHistory().isEnabled()) {
            return super.getViewKey();
        }

        return "noChronoNotice";
    }

    @Override
    public Object getNotice() {
        // Always the fixed noChronoNotice key, regardless of the session state checked in
        // getViewKey.
        return "noChronoNotice";
    }

}
