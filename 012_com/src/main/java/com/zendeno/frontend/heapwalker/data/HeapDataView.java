/*
 * Base for the heap walker's data panes. It holds the Node currently shown, which subclasses set
 * while building rows and their table models read back. It pulls header and navigation details
 * from the shared InstanceDetailsPanel. Subclasses supply row building, value selection and
 * reloading; this class adds the common detail rows and the HTML export.
 */
package com.zendeno.frontend.heapwalker.data;

import com.zendeno.core.model.Node;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.heapwalker.classes.InstanceDetailsPanel;
import com.zendeno.frontend.heapwalker.classes.FieldValueTableModel;
import com.zendeno.frontend.heapwalker.classes.ObjectViewListener;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.view.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public abstract class HeapDataView<M extends FieldValueTableModel> extends ObjectViewListener<M> {
    /**
     * Null until a subclass calls setCurrentData.
     */
    private Node currentData;

    private InstanceDetailsPanel parentView2;

    public HeapDataView(InstanceDetailsPanel parentView, HeapWalkerView view) {
        super(parentView, view);
        parentView2 = parentView;
    }

    public abstract boolean selectValue(Object object);

    public abstract void reloadSelected();

    public abstract Object[] buildRows(StatusMessage statusMessage);

    protected void onActivate() {
    }

    protected InstanceDetailsPanel getParentView2() {
        return parentView2;
    }

    public Node getCurrentData() {
        return currentData;
    }

    protected void setCurrentData(Node currentData) {
        this.currentData = currentData;
    }

    /**
     * Parent info rows come first, then the navigation row, then the inherited rows.
     */
    protected void addDetailRows(List<MenuEntry> rows) {
        parentView2.addInfoRows(rows);
        // The index is zero-based, so current index 0 of 5 instances shows as "1 of 5".
        rows.add(new MenuEntry("Instance navigation", (1 + parentView2.getCurrentIndex())
                + " of " + parentView2.getInstanceCount()));
        super.addDetailRows(rows);
    }

    /**
     * Writes a five-row summary table from the parent panel, then the inherited HTML, then the
     * parent's details, and returns true in every case.
     */
    protected synchronized boolean writeHtml(PrintWriter writer, File dir) {
        writer.print("<table border=\"0\"\n");
        writeHtmlRow(writer, new MenuEntry("Class name", parentView2.getClassName()), dir);
        writeHtmlRow(writer, new MenuEntry("Shallow size", parentView2.getShallowSize()), dir);
        writeHtmlRow(writer, new MenuEntry("Deep size", parentView2.getDeepSize()), dir);
        writeHtmlRow(writer, new MenuEntry("Exclusive deep size", parentView2.getExclusiveDeepSize()), dir);
        writeHtmlRow(writer, new MenuEntry("Allocation time", parentView2.getAllocationTime()), dir);
        writer.print("</table><br />");
        super.writeHtml(writer, dir);
        parentView2.writeHtmlDetails(writer, dir);
        return true;
    }

    public ConfigNode getHelpTopic() {
        return null;
    }

}
