/*
 * Thread chooser for stack reference inspections. The constructor registers it with the connection
 * for DeadThreadData, and each such event replaces the chooser's thread list. refresh enables the
 * chooser only when the connected JVM is at least JVMTI11; otherwise it disables the chooser with
 * a tooltip naming the JVM. Either way, refresh then asks the connection for an update. The
 * selection is read as thread ids for the request and as an InspectionOption with a rendered
 * label.
 */
package com.zendeno.frontend.referencewidgets;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.comm.JvmVersion;
import com.zendeno.core.snapshot.DeadThreadData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.events.ProfilingEvent;
import com.zendeno.core.comm.events.ProfilingListener;
import com.zendeno.frontend.selector.threads.ThreadChooser;
import com.zendeno.frontend.selector.threads.ThreadChooserModel;
import com.zendeno.frontend.selector.threads.ThreadListRenderer;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.views.heap.analysis.inspection.params.InspectionOption;

import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReferencingThreadsOptions implements ProfilingListener {
    private ThreadChooser threadList;
    /**
     * refresh uses this without a null check, so refresh needs a non-null context.
     */
    private InspectionsView context;

    public ReferencingThreadsOptions(InspectionsView context) {
        this.context = context;
        threadList = new ThreadChooser();
        threadList.addActionListener(e -> context.startProgress());
        // Listener registration is skipped when context is null.
        if (context != null) {
            context.getConnection().addListener(DeadThreadData.class, this);
        }
    }

    public void layout(JPanel panel) {
        // The label's enabled state follows the chooser, so the label greys out along with it.
        panel.add(SwingLafUtils.bindEnabled(new JLabel("Referencing threads: "), threadList), "newline unrel");
        panel.add(threadList, "growx");
    }

    public InspectionOption toOption() {
        // Passes the selected item together with its rendered label, so the option shows the same
        // text as the chooser.
        return new InspectionOption("Referencing threads", "threads", threadList.getSelectedItem(), ThreadListRenderer.getLabel(threadList.getSelectedItem()), "The threads that hold the stack references, either a thread group or a single thread.");
    }

    public Set<Long> getSelectedThreadIds() {
        return threadList.getSelection().getThreadIds();
    }

    public void refresh() {
        JvmVersion jvmVersion = context.getConnection().getJvmVersion();
        boolean threadListAvailable = jvmVersion.isAtLeast(JvmVersion.JVMTI11);
        threadList.setEnabled(threadListAvailable);
        // Clearing the tooltip when the chooser is enabled removes any message left by an earlier
        // refresh against an older JVM.
        if(threadListAvailable) {
            threadList.setToolTipText(null);
        } else {
            threadList.setToolTipText("Thread selection is not supported for " + jvmVersion.getDisplayName());
        }
        context.getConnection().requestUpdate();
    }

    @Override
    public void profilingDataAvailable(ProfilingEvent event) {
        ProfilingData profilingData = event.getData();
        // Other profiling data types are ignored.
        if (profilingData instanceof DeadThreadData) {
            showDeadThreads((DeadThreadData) profilingData);
        }

    }

    /**
     * Callback for {@link DeadThreadData}
     */
    private void showDeadThreads(final DeadThreadData deadThreads) {
        SwingLafUtils.invokeLater(() -> {
            ThreadChooserModel model = (ThreadChooserModel) threadList.getModel();
            // Clearing before updateThreads leaves the list holding only the threads from this
            // event.
            model.clear();
            model.updateThreads(deadThreads.getDeadThreads());
        });
    }
}
