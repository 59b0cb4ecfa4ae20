/*
 * Describes a step produced by an inspection and keeps the inspection's calculation status in step
 * with selection results. Panel, HTML and XML output are built from the entries the inspection
 * returns. applyOptions stores the latest result; for results that cannot be grouped it caches
 * them under the entries' path and marks the inspection calculated. Grouped results reset the
 * status, and a later setSelection finds the matching group name and shows it in the label created
 * by fillPanel. refresh recomputes the status from the cache.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.image.ExportUtils;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.inspection.type.InspectionStatus;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;
import com.zendeno.frontend.inspection.panel.InspectionBase;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionDescription<I extends InspectionBase> extends SelectionStep {
    private I inspection;
    /**
     * Created hidden in fillPanel; made visible only while a group name is known.
     */
    private JLabel selectedGroupLabel;
    /**
     * Null until applyOptions runs; setSelection uses it to choose between caching the snapshot
     * and looking up a group.
     */
    private HeapDumpSetCollection lastResult;
    /**
     * Null when no group entry matches the current selection; read by writeDetails and
     * fillStatistics.
     */
    private String selectedGroup;

    public InspectionDescription(I inspection, DescriptionContext ctx) {
        super(ctx);
        this.inspection = inspection;
    }

    public I getInspection() {
        return inspection;
    }

    @Override
    protected String getStepName() {
        // The inspection context's toString fills the message argument.
        return HeapWalkerMessages.getString("inspection.0.label", new Object[]{inspection.getInspectionContext().toString()});
    }

    @Override
    protected void fillPanel(JPanel panel) {
        selectedGroupLabel = new JLabel();
        selectedGroupLabel.setVisible(false);
        // bindState ties the caption to the group label, so it is hidden while the label is
        // hidden.
        panel.add(SwingUtils.bindState((Component) new JLabel(HeapWalkerMessages.getString("selected.group.label")), (JComponent) selectedGroupLabel), "newline");
        panel.add(SwingLafUtils.emphasize(selectedGroupLabel));
        // Entries are rebuilt on each call; each one adds its own components to the panel.
        for (InspectionEntry entry : getInspection().buildEntries()) {
            entry.addToPanel(panel);
        }
    }

    @Override
    protected void writeDetails(PrintWriter pw, File dir) {
        List<InspectionEntry> entries = getInspection().buildEntries();
        // With no entries nothing is written, not even the selected group.
        if (entries.size() == 0) return;
        pw.print("<table border=\"0\" cellpadding=\"0\">\n");
        // The group row is written first, with the name escaped for HTML.
        if (selectedGroup != null) {
            pw.print("<tr><td>Selected group:&nbsp;</td><td>");
            pw.print(ExportUtils.escapeHtml(selectedGroup));
            pw.print("</td></tr>");
        }
        for (InspectionEntry entry : entries) {
            entry.writeHtml(pw, dir);
        }
        pw.print("</table>");
    }

    @Override
    protected void fillStatistics(Element parent) {
        super.fillStatistics(parent);
        if (selectedGroup != null) parent.setAttribute("selectedGroup", selectedGroup);
        // Uses the enum constant name, not the display text used in the step name.
        parent.setAttribute("type", inspection.getInspectionContext().name());
        for (InspectionEntry entry : getInspection().buildEntries()) {
            entry.setXmlAttribute(parent);
        }
    }

    @Override
    protected void addDetailsXml(Element parent) {
        super.addDetailsXml(parent);
        for (InspectionEntry entry : getInspection().buildEntries()) {
            entry.appendXml(parent);
        }
    }

    @Override
    protected String getXmlName() {
        return "inspection";
    }

    @Override
    public void setSelection(HeapDumpSetData selection) {
        super.setSelection(selection);
        // Before any result is applied, the selection is cached as a snapshot under the entries'
        // path and the inspection is marked calculated.
        if (lastResult == null) {
            getDescriptor().putPathSnapshot(inspection.buildEntries(), selection);
            refreshCalculated();
        } else {
            // Stored at once so export sees it; only the label update waits for the event thread.
            selectedGroup = findGroupName(selection);
            // Swing components must be changed on the event dispatch thread, so the label update
            // is queued there.
            EventQueue.invokeLater(() -> {
                if (selectedGroup != null) {
                    selectedGroupLabel.setVisible(true);
                    selectedGroupLabel.setText(selectedGroup);
                } else {
                    selectedGroupLabel.setText("");
                    selectedGroupLabel.setVisible(false);
                }
            });
        }
    }

    private String findGroupName(HeapDumpSetData selection) {
        // Matches by identity, so only the same data object found in the last result yields its
        // identifier.
        for (HeapDumpSetCollection.Entry entry : lastResult.getEntries()) {
            if (entry.getHeapDumpSetData() == selection) return entry.getIdentifier();
        }
        return null;
    }

    @Override
    public void applyOptions(HeapDumpSetCollection result) {
        // The result is kept before branching, so a following setSelection uses the group lookup.
        super.applyOptions(result);
        lastResult = result;
        // Results that cannot be grouped are cached and finish the inspection right away.
        if (!result.isGroupable()) {
            getDescriptor().putPathResult(inspection.buildEntries(), result);
            refreshCalculated();
        } else {
            // A groupable result resets the status to NONE, leaving the inspection uncalculated
            // here.
            inspection.setStatus(InspectionStatus.NONE);
            inspection.getView().updateStatus();
        }
    }

    private void refreshCalculated() {
        inspection.setStatus(InspectionStatus.CALCULATED);
        inspection.getView().updateStatus();
    }

    @Override
    public void refresh() {
        // The status follows the cache: calculated if a result or snapshot is stored for the
        // current entries, otherwise NONE.
        boolean hasPath = getDescriptor().hasPath(inspection.buildEntries());
        inspection.setStatus(hasPath ? InspectionStatus.CALCULATED : InspectionStatus.NONE);
        inspection.getView().updateStatus();
    }

    /**
     * The cache belongs to the inspection's project, so several steps for one project share it.
     */
    private HeapWalkerCache getDescriptor() {
        return inspection.getProject().getHeapWalkerCache();
    }

}
