/*
 * Recording toggle for allocation recording, built on the shared recording toggle action. Each
 * start or stop sets the allocation recording flag in the profiling settings and maps to the
 * memory start or stop bookmark type. The first start also queues an informational message about
 * effects on other views. That message goes through the optional-message helper with its own
 * dialog option, and a flag on this instance stops it from being queued again once shown. The
 * other overrides provide the icons, the data name and the title.
 */
package com.zendeno.frontend.trackeractions;

import com.commons.base.swing.ApplicationFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings.hints.DialogOption;
import com.zendeno.frontend.views.ViewController;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MemoryRecordingAction extends com.zendeno.frontend.views.panels.recording.RecordingToggleAction {
    private static final Icon recordIcon = FrontendApplication.loadIcon("record_memory_16.png");
    private static final Icon recordLargeIcon = FrontendApplication.loadIcon("record_memory_24.png");
    private static final Icon stopIcon = FrontendApplication.loadIcon("stop_memory_16.png");
    private static final Icon stopLargeIcon = FrontendApplication.loadIcon("stop_memory_24.png");

    private ViewController frontend;
    /**
     * Kept per instance, so a new action shows the message again on its first start. It is set
     * only inside the queued runnable, after the message call returns.
     */
    private boolean warningShown = false;

    public MemoryRecordingAction(ViewController frontend) {
        super(frontend.getFrontend());
        this.frontend = frontend;
    }

    @Override
    protected void onRecordingChanged(final boolean start, final ApplicationFrame owner) {
        frontend.getFrontend().getProfilingSettings().setAllocationRecording(start);

        if (start && !warningShown) {
            // Queued on the event thread, so the message appears after the current event handling
            // and the settings change have finished.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    FrontendApplication.showOptionalMessage(
                            owner,
                            "Allocation recording influences other views, such as the heap walker\n"
                            + "and the object statistics graph. Recorded objects will be tracked for\n"
                            + "garbage collection after recording has been stopped.\n"
                            + "\n"
                            + "If you want to see all objects in the JVM, please select\n"
                            + "\"Record allocations on startup\" in the profiling settings dialog.",
                            JOptionPane.INFORMATION_MESSAGE,
                            DialogOption.RECORD_MEMORY_WARNING
                    );

                    warningShown = true;
                }
            });
        }
    }

    @Override
    protected BookmarkType getRecordingCommand(boolean start) {
        return start ? BookmarkType.RECORD_MEMORY_START : BookmarkType.RECORD_MEMORY_STOP;
    }

    @Override
    protected Icon getStartIcon() {
        return recordIcon;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return recordLargeIcon;
    }

    @Override
    protected Icon getStopIcon() {
        return stopIcon;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return stopLargeIcon;
    }

    @Override
    protected String getDataName() {
        return "allocation data";
    }

    @Override
    protected String getTitle() {
        return "Memory";
    }
}
