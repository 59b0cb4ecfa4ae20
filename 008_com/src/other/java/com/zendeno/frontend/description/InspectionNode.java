/*
 * Selection step for an inspection run on the heap walker's current object set. Results arrive
 * through handleMessage, which stores the message for later group lookups. A non-empty result is
 * pushed into the current model and marks the inspection calculated; an empty one resets its
 * status. Until a result arrives, setSelected has the model select the inspection's items;
 * afterwards it maps each selected set to a group name and shows that name in a label. The
 * inspection's report items add their own controls, HTML rows and XML content.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.ObjectSetModel;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.inspection.InspectionStatus;
import com.zendeno.frontend.heap.walker.views.inspection.model.Inspection;
import com.zendeno.frontend.report.item.ReportItem;
import com.sylanex.base.html.HtmlEscaper;
import com.sylanex.widgets.ScreenUtils;

import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

public class InspectionNode<T extends Inspection> extends SelectionStep {

    // instance fields ---------------------------------------------------------

    private T                  inspection;
    /**
     * Created in addControls; it stays hidden until a selected set matches a group.
     */
    private JLabel             selectedGroupLabel;
    /**
     * The last result message; while it is null, setSelected selects items on the model instead of
     * looking up groups.
     */
    private InspectionResult   selectedGroupInfo;
    // name of the selected group, if any
    private String             selectedGroup;

    // constructors ------------------------------------------------------------

    public InspectionNode(T inspection, HeapWalkerView host) {
        super(host);
        this.inspection = inspection;
    }

    // protected methods -------------------------------------------------------

    protected T getInspection() {
        return inspection;
    }

    @Override
    protected String getDescription() {
        final StringBuilder result = new StringBuilder();
        result.append("Inspection \"");
        result.append(inspection.getType().toString());
        result.append("\"");
        return result.toString();
    }

    @Override
    protected void addControls(JPanel host) {
        selectedGroupLabel = new JLabel();
        // Starts hidden; setSelected shows it once a group name is found.
        selectedGroupLabel.setVisible(false);
        host.add(ScreenUtils.labelPair(new JLabel("Selected group:"), selectedGroupLabel), "newline");
        host.add(ScreenUtils.trailingFiller(selectedGroupLabel));
        for(ReportItem item: getInspection().getItems()) {
            item.addControls(host);
        }
    }

    @Override
    protected void writeDetails(PrintWriter out, File zipRoot) {
        List<ReportItem> items = getInspection().getItems();
        // With no report items nothing is written, not even the selected group.
        if (items.size() == 0) return;
        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        if (selectedGroup != null) {
            out.print("<tr><td>Selected group:&nbsp;</td><td>");
            out.print(HtmlEscaper.escape(selectedGroup));
            out.print("</td></tr>");
        }
        for (ReportItem item: items) {
            item.writeHtml(out, zipRoot);
        }
        out.print("</table>");
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // Present only after a group has been found for the selected set.
        if (selectedGroup != null) parent.setAttribute("selectedGroup", selectedGroup);
        // Unlike getDescription, which uses toString, the export uses name(), the constant's
        // declared name.
        parent.setAttribute("type", inspection.getType().name());
        for(ReportItem item: getInspection().getItems()) {
            item.addAttributes(parent);
        }
    }

    @Override
    protected void addChildren(Element parent) {
        super.addChildren(parent);
        for(ReportItem item: getInspection().getItems()) {
            item.addChildren(parent);
        }
    }

    @Override
    protected String getElementName() {
        return "inspection";
    }

    // computation, selection handling -----------------------------------------

    @Override
    public void setSelected(HeapDumpSetData set) {
        final ObjectSetModel model;
        // The superclass handles the selection first; both branches below then act on the same
        // set.
        super.setSelected(set);
        if (selectedGroupInfo == null) {
            model = getModel();
            model.select(inspection.getItems(), set);
            calculate();
        }
        else {
            // Group lookup is by the identity of the set object, so a set that is not in the
            // result gives null, and the label is then cleared and hidden.
            selectedGroup = findGroupName(set);
            // The label changes are queued onto the event dispatch thread, where Swing components
            // are meant to be updated.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (selectedGroup != null) {
                        selectedGroupLabel.setVisible(true);
                        selectedGroupLabel.setText(selectedGroup);
                    }
                    else {
                        selectedGroupLabel.setText("");
                        selectedGroupLabel.setVisible(false);
                    }
                }
            });
        }
    }

    private String findGroupName(HeapDumpSetData set) {
        for(InspectionResult.ObjectGroupRow row: selectedGroupInfo.getGroups()) {
            // == compares references, not contents.
            if (row.getDumpSet() == set) return row.getGroupName();
        }
        return null;
    }

    @Override
    public void handleMessage(InspectionResult message) {
        super.handleMessage(message);
        selectedGroupInfo = message;
        // Either branch refreshes the inspection's node; only a non-empty result changes the
        // model.
        if (!message.isEmpty()) {
            getModel().setResult(inspection.getItems(), message);
            calculate();
        }
        else {
            // An empty result leaves the model unchanged and sets the status to NONE.
            inspection.setStatus(InspectionStatus.NONE);
            inspection.getNode().refresh();
        }
    }

    /**
     * Shared by both paths that produce data: it marks the inspection calculated and refreshes its
     * node so the new status shows.
     */
    private void calculate() {
        inspection.setStatus(InspectionStatus.CALCULATED);
        inspection.getNode().refresh();
    }

    @Override
    public void reset() {
        // The status is derived from whether the current model already holds results for these
        // items, instead of always falling back to NONE.
        boolean calculated = getModel().isCalculated(inspection.getItems());
        inspection.setStatus(calculated ? InspectionStatus.CALCULATED : InspectionStatus.NONE);
        inspection.getNode().refresh();
    }

    private ObjectSetModel getModel() {
        // The model is looked up from the inspection's view on every call, so it follows whatever
        // model that view currently has.
        return inspection.getView().getCurrentModel();
    }

}
