/*
 * Offers a thread chooser for filtering an inspection by referencing thread, and keeps the
 * chooser's list in step with the session. As an EventSink it receives ThreadDescriptionsResult
 * events and replaces the listed threads on the Swing event thread. refreshSelection enables or
 * disables the chooser according to the snapshot configuration and then asks the session to
 * refresh.
 */
package com.zendeno.frontend.inspection.criteria;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.source.SnapshotConfig;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.core.source.events.ThreadDescriptionsResult;
import com.zendeno.core.source.listeners.EventHolder;
import com.zendeno.core.source.listeners.EventSink;
import com.zendeno.frontend.d.b.thread.ThreadChooser;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.panels.InspectionsTab;
import com.zendeno.frontend.views.heapwalker.panels.inspection.base.Inspection;

import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReferencingThreadsCriteria implements EventSink {
    private ThreadChooser threadCombo;
    private InspectionsTab owner;

    public ReferencingThreadsCriteria(InspectionsTab ownerTab) {
        owner = ownerTab;
        // A null ownerTab is accepted here: the chooser then gets no session, no listener and no
        // event registration. createInspection and refreshSelection still dereference owner, so
        // they need a non-null tab.
        threadCombo = new ThreadChooser(ownerTab != null ? ownerTab.getSession() : null);

        if (ownerTab != null) {
            threadCombo.addActionListener(event -> ownerTab.refreshInspections());
            // Registers only for ThreadDescriptionsResult events.
            ownerTab.getSession().addEventSink(ThreadDescriptionsResult.class, this);
        }
    }

    public void addControls(JPanel panel) {
        panel.add(EdtRunner.labelFor(new JLabel(HeapWalkerMessages.getString("referencing.threads.label")),
                                                   threadCombo), "newline unrel");
        panel.add(threadCombo, "growx");
    }

    public Inspection createInspection() {
        // The selected thread item is passed twice: once as the raw value and once as the text
        // rendered for the session's snapshot configuration.
        return new Inspection(HeapWalkerMessages.getString("referencing.threads.inspection.label"),
                                        "threads",
                                        threadCombo.getSelectedItem(),
                                        ThreadCellRenderer.text(threadCombo.getSelectedItem(), owner.getSession().getSnapshotConfig(), false),
                                        HeapWalkerMessages.getString("referencing.threads.inspection.description"));
    }

    public Set<ThreadRecord> getSelectedThreads() {
        return threadCombo.getSelection().getThreads();
    }

    public void refreshSelection() {
        SnapshotConfig snapshotConfig = owner.getSession().getSnapshotConfig();
        boolean threadsSupported = snapshotConfig.isThreadSelectionSupported();
        threadCombo.setEnabled(threadsSupported);
        if (threadsSupported) {
            threadCombo.setToolTipText(null);
        } else {
            // When thread selection is not supported, the disabled chooser gets a tooltip naming
            // the snapshot configuration as the reason.
            threadCombo.setToolTipText(HeapWalkerMessages.getString("thread.selection.not.supported.for.0.description", new Object[]{snapshotConfig.getName()}));
        }
        // The session refresh runs whether or not threads are supported.
        owner.getSession().refresh();
    }

    @Override
    public void handleEvent(EventHolder holder) {
        SessionEvent theEvent = holder.getEvent();
        if (theEvent instanceof ThreadDescriptionsResult) {
            refreshThreads((ThreadDescriptionsResult) theEvent);
        }
    }

    private void refreshThreads(final ThreadDescriptionsResult event) {
        // Events can arrive off the Swing event thread, so the model is changed only inside
        // runOnEdt. Clearing before setting avoids keeping stale threads from an earlier result.
        EdtRunner.runOnEdt(() -> {
            ThreadListModel model = (ThreadListModel) threadCombo.getModel();
            model.clearAll();
            model.setThreads(event.getThreads());
        });
    }
}
