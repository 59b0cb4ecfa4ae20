/*
 * Records an inspection run as a heap walker selection step and keeps the inspection's status in
 * line with the data cache. handleResponse stores a grouped result and caches it under the
 * inspection's properties. setSnapshot either caches a plain snapshot or, once a grouped result
 * exists, finds the group that produced the snapshot and posts a GroupLabelUpdater to the event
 * queue. The properties from createProperties drive the panel, the HTML table and the XML
 * attributes and children, and buildContent must run before the label updater because it creates
 * selectedGroupLabel.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.gui.SwingUtils;
import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.response.HeapDumpSetEntry;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.inspection.parameter.ParameterPanel;
import com.zendeno.frontend.inspection.property.Property;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionReport extends SelectionStep {

    /**
     * Package-private so that GroupLabelUpdater can change it; created in buildContent.
     */
    JLabel selectedGroupLabel;
    /**
     * Identifier of the group entry whose data is the current snapshot, or null.
     */
    String selectedGroup;
    private ParameterPanel inspection;
    /**
     * Null until handleResponse runs; once it is set, setSnapshot looks up a group instead of
     * caching the snapshot.
     */
    private HeapDumpSetCollection result;

    public InspectionReport(ParameterPanel inspection, HeapWalkerView walker) {
        super(walker);
        this.inspection = inspection;
    }

    public ParameterPanel getInspection() {
        return inspection;
    }

    @Override
    protected String getTitle() {
        return "Inspection \"" + inspection.getInfo().toString() + "\"";
    }

    @Override
    protected void buildContent(JPanel detailsPanel) {
        selectedGroupLabel = new JLabel();
        // The label starts hidden, and GroupLabelUpdater shows it only once a group name is known.
        selectedGroupLabel.setVisible(false);
        detailsPanel.add(SwingUtils.bindVisibility(new JLabel("Selected group:"), selectedGroupLabel),
                "newline");
        detailsPanel.add(SwingUtils.makeBold(selectedGroupLabel));
        List<Property> properties = getInspection().createProperties();
        // Each property adds its own components to the details panel.
        for (Property property : properties) {
            property.addToPanel(detailsPanel);
        }
    }

    @Override
    protected void writeDetailHtml(PrintWriter out, File imagePath) {
        List<Property> properties = getInspection().createProperties();
        // With no properties nothing is written, not even the selected group.
        if (properties.size() == 0)
            return;

        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        if (selectedGroup != null) {
            out.print("<tr><td>Selected group:&nbsp;</td><td>");
            // The group name is escaped because it is printed inside HTML.
            out.print(HtmlUtils.escapeHtml(selectedGroup));
            out.print("</td></tr>");
        }
        for (Property property : properties) {
            property.writeHtml(out, imagePath);
        }
        out.print("</table>");
    }

    @Override
    protected void addXmlAttributes(Element e) {
        super.addXmlAttributes(e);
        if (selectedGroup != null) {
            e.setAttribute("selectedGroup", selectedGroup);
        }
        // The type attribute uses name() of the inspection info, while the title uses its
        // toString().
        e.setAttribute("type", inspection.getInfo().name());
        List<Property> properties = getInspection().createProperties();
        for (Property property : properties) {
            property.writeAttribute(e);
        }
    }

    @Override
    protected void addXmlChildren(Element result) {
        super.addXmlChildren(result);
        List<Property> properties = getInspection().createProperties();
        for (Property property : properties) {
            property.writeElement(result);
        }
    }

    @Override
    protected String getXmlName() {
        return "inspection";
    }

    @Override
    public void setSnapshot(HeapDumpSetData snapshot) {
        super.setSnapshot(snapshot);
        if (result == null) {
            // no grouped result: the snapshot itself is cached
            getDataCache().putSnapshot(inspection.createProperties(), snapshot);
            // showResult marks the inspection CALCULATED and refreshes its context.
            showResult();
        } else {
            // Matches by identity (==), so only the exact data object from the stored result
            // yields a name; otherwise the value is null and the label is hidden.
            selectedGroup = findGroupName(snapshot);
            // The label is changed through the event queue, since Swing components are updated on
            // the event dispatch thread.
            EventQueue.invokeLater(new GroupLabelUpdater(this));
        }
    }

    private String findGroupName(HeapDumpSetData snapshot) {
        ArrayList<HeapDumpSetEntry> entries = result.getEntries();
        for (HeapDumpSetEntry e : entries) {
            if (e.getData() == snapshot) {
                return e.getIdentifier();
            }
        }
        return null;
    }

    @Override
    public void handleResponse(HeapDumpSetCollection result) {
        super.handleResponse(result);
        // Stored before the empty check, so even an empty result makes later setSnapshot calls
        // search for a group, which then finds none.
        this.result = result;
        // An empty response is not cached, and the status falls back to NONE.
        if (!result.getEntries().isEmpty()) {
            getDataCache().putResponse(inspection.createProperties(), result);
            showResult();
        } else {
            inspection.setStatus(InspectionStatus.NONE);
            inspection.getContext().refresh();
        }
    }

    private void showResult() {
        inspection.setStatus(InspectionStatus.CALCULATED);
        inspection.getContext().refresh();
    }

    @Override
    public void refresh() {
        // The status follows whether a snapshot is cached under the properties the inspection
        // creates now.
        boolean haveSnapshot = getDataCache().hasSnapshot(inspection.createProperties());
        inspection.setStatus(haveSnapshot ? InspectionStatus.CALCULATED : InspectionStatus.NONE);
        inspection.getContext().refresh();
    }

    private HeapWalkerDataCache getDataCache() {
        // Fetched from the session on each call, so it always uses the session's current data
        // cache.
        return inspection.getSession().getCurrentDataCache();
    }
}
