/*
 * Shows one inspection in a heap walker selection panel: its parameters, plus the group picked
 * from a grouped result. It exports both to HTML and XML and reads the parameters back from XML.
 * setInspectionResult stores the result; for an ungrouped result it has the inspection manager
 * calculate at once. setObjects calculates for the objects when no result is stored; otherwise it
 * finds the result row that holds them and shows that row's group name. Both calculating branches,
 * and the grouped-result branch, end by setting the inspection's status and notifying its project.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.core.config.results.InspectionResult;
import com.zendeno.core.config.results.ObjectListResult;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.heapwalker.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.InspectionManager;
import com.zendeno.frontend.views.heapwalker.analysis.inspection.InspectionStatus;
import com.zendeno.frontend.inspection.params.InspectionParameter;
import com.zendeno.frontend.inspection.types.AbstractInspection;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionPanel<I extends AbstractInspection> extends AbstractSelectionPanel {
    private I inspection;
    /**
     * Created in fillPanel and changed later on the event queue by setObjects, so fillPanel must
     * run before setObjects is called with a stored result.
     */
    private JLabel selectedGroupLabel;
    /**
     * Null until setInspectionResult runs; whether it is set decides which branch setObjects
     * takes.
     */
    private InspectionResult result;
    /**
     * Group name of the result row that holds the current objects, or null; both exports use it.
     */
    private String selectedGroup;

    public InspectionPanel(I inspection, HeapWalkerView view) {
        super(view);
        this.inspection = inspection;
    }

    public I getInspection() {
        return inspection;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("inspection.0.label", new Object[] {inspection.getContext().toString()});
    }

    @Override
    protected void fillPanel(JPanel panel) {
        selectedGroupLabel = new JLabel();
        selectedGroupLabel.setVisible(false);
        panel.add(GuiUtils.bindEnabledAndVisible((Component) new JLabel(FrontendMessages.getMessage("selected.group.label")),
                (JComponent) selectedGroupLabel), "newline");
        panel.add(GuiUtils.makeTransparentIfNeeded(selectedGroupLabel));
        for (InspectionParameter p : getInspection().collectParameters()) {
            p.addTo(panel);
        }
    }

    @Override
    protected void writeHtml(PrintWriter out, File file) {
        List<InspectionParameter> params = getInspection().collectParameters();
        // With no parameters nothing at all is written, not even the selected group row.
        if (params.size() == 0) {
            return;
        }
        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        if (selectedGroup != null) {
            out.print("<tr><td>Selected group:&nbsp;</td><td>");
            out.print(HtmlExport.escape(selectedGroup));
            out.print("</td></tr>");
        }

        for (InspectionParameter p : params) {
            p.writeHtmlRow(out, file);
        }
        out.print("</table>");
    }

    @Override
    protected void writeXml(Element el) {
        super.writeXml(el);
        if (selectedGroup != null) {
            el.setAttribute("selectedGroup", selectedGroup);
        }
        // The type attribute uses the context's name(), while the title uses its toString().
        el.setAttribute("type", inspection.getContext().name());
        for (InspectionParameter p : getInspection().collectParameters()) {
            p.writeAttribute(el);
        }
    }

    @Override
    protected void readXml(Element el) {
        // Only the parameters are read back; selectedGroup and type are written by writeXml but
        // are not restored here.
        super.readXml(el);
        for (InspectionParameter p : getInspection().collectParameters()) {
            p.loadAttribute(el);
        }
    }

    @Override
    protected String getElementName() {
        return "inspection";
    }

    @Override
    public void setObjects(ObjectListResult objects) {
        super.setObjects(objects);

        if (result == null) {
            InspectionManager manager = getManager();
            manager.calculateForObjects(inspection.collectParameters(), objects);
            showCalculated();
        } else {
            // with an inspection result, only show which of its groups was selected
            selectedGroup = findGroupName(objects);
            // Label changes are posted to the event queue; a null group empties the label and
            // hides it.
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

    private String findGroupName(ObjectListResult objects) {
        for (InspectionResult.ResultRow row : result.getRows()) {
            // Rows are matched by identity (==), not equals, so only the exact ObjectListResult
            // held by a row finds its group; an equal but separate list gives null.
            if (row.getObjects() == objects) {
                return row.getGroupName();
            }
        }
        return null;
    }

    @Override
    public void setInspectionResult(InspectionResult result) {
        super.setInspectionResult(result);
        this.result = result;
        // An ungrouped result is calculated right away. A grouped one is not calculated here; its
        // status is reset to NONE instead.
        if (!result.isGrouped()) {
            getManager().calculateForResult(inspection.collectParameters(), result);
            showCalculated();
        } else {
            inspection.applyStatus(InspectionStatus.NONE);
            inspection.getProject().notifyChanged();
        }
    }

    private void showCalculated() {
        inspection.applyStatus(InspectionStatus.CALCULATED);
        inspection.getProject().notifyChanged();
    }

    @Override
    public void updateStatus() {
        // The status follows whether the manager holds values for the current parameters, so it
        // can fall back to NONE.
        boolean result = getManager().isCalculated(inspection.collectParameters());
        inspection.applyStatus(result ? InspectionStatus.CALCULATED : InspectionStatus.NONE);
        inspection.getProject().notifyChanged();
    }

    /**
     * Looked up from the frontend's current set state on every call rather than kept in a field.
     */
    private InspectionManager getManager() {
        return inspection.getFrontend().getCurrentSetState();
    }
}
