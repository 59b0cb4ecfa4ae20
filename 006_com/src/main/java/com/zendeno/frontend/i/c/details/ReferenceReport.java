/*
 * Presents cumulated incoming or outgoing references as a LabelListSection, listing the selected
 * ReferenceStats and, when one is given, a reference chain. List labels are built without session
 * data, while the chain list, the HTML export and the XML use the snapshot session's index and
 * maps. Titles and XML attributes add the selection mode only for incoming references. The XML
 * writes each selection and chain entry as an element named after the direction, filled with the
 * properties its stats report.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.gui.quicksearch.SearchableList;
import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.command.ReferenceType;
import com.zendeno.core.comm.c.request.ReferenceResultType;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom2.Element;

public class ReferenceReport extends LabelListSection {

    private ReferenceType direction;
    /**
     * Created in buildContent, and only when a chain is present.
     */
    private JList referenceChainList;
    private JScrollPane referenceChainScroll;
    /**
     * May be null; then no chain is shown, printed or written.
     */
    private ReferenceStats[] referenceChain;
    private ReferenceStats[] selections;
    private ReferenceResultType selectionMode;

    private static String[] labelsOf(ReferenceStats[] stats) {
        String[] labels = new String[stats.length];
        for (int i = 0; i < labels.length; i++) {
            // describe is given a null index and null maps, so the labels need no session data.
            labels[i] = stats[i].describe(null, null, null).getText();
        }
        return labels;
    }

    public ReferenceReport(ReferenceType direction,
                           ReferenceStats[] referenceChain,
                           ReferenceStats[] selections, ReferenceResultType selectionMode,
                           HeapWalkerView walker) {
        super(labelsOf(selections), walker);
        this.direction = direction;
        this.referenceChain = referenceChain;
        this.selections = selections;
        this.selectionMode = selectionMode;
    }

    @Override
    protected String getPluralTitle() {
        StringBuilder result = new StringBuilder("Multiple ");
        result.append(direction.getLabel(true));
        // For example, incoming gives "Multiple <direction label>, <mode label>"; other directions
        // leave out the mode.
        if (direction == ReferenceType.INCOMING) {
            result.append(", ");
            result.append(selectionMode.getLabel());
        }
        return result.toString();
    }

    @Override
    protected String getSingularTitle() {
        // Takes the plural title and uppercases its first character.
        String pluralTitle = getPluralTitle();
        StringBuffer result = new StringBuffer();
        result.append(Character.toUpperCase(pluralTitle.charAt(0)));
        result.append(pluralTitle.substring(1));
        return result.toString();
    }

    @Override
    protected void buildContent(JPanel detailsPanel) {
        super.buildContent(detailsPanel);
        if (referenceChain != null) {
            // The chain gets a searchable list drawn by ReferenceChainRenderer and a scroll pane
            // sized by sizeScrollPane.
            referenceChainList = new SearchableList(referenceChain);
            referenceChainList.setCellRenderer(new
                    ReferenceChainRenderer(this));
            referenceChainScroll = new JScrollPane(referenceChainList);
            sizeScrollPane(referenceChainList, referenceChainScroll, true);
            detailsPanel.add(new JLabel("Reference chain:"), "newline");
            detailsPanel.add(referenceChainScroll, "growx");
        }
    }

    @Override
    protected void writeDetailHtml(PrintWriter writer, File imageDir) {
        super.writeDetailHtml(writer, imageDir);

        if (referenceChain != null) {
            writer.print("<p>Reference chain:<br/>\n");
            // One renderer serves every entry; each customizeStyledLabel call resets its text and
            // styles before printLabel writes it.
            ReferenceChainRenderer renderer = new ReferenceChainRenderer(this);
            for (ReferenceStats stats : referenceChain) {
                // The list is passed as null because the renderer takes its data from the owner's
                // session.
                renderer.customizeStyledLabel(null, stats, 0, false, false);
                HtmlUtils.printLabel(writer, renderer, imageDir);
            }
        }
    }

    @Override
    public String getXmlName() {
        return "cumulatedReferences";
    }

    @Override
    protected void addXmlAttributes(Element e) {
        super.addXmlAttributes(e);
        e.setAttribute("direction", direction.getXmlValue());
        // As in the title, selectionMode is recorded only for incoming references.
        if (direction == ReferenceType.INCOMING)
            e.setAttribute("selectionMode", selectionMode.getLabel());
    }

    @Override
    protected void addXmlChildren(Element result) {
        super.addXmlChildren(result);
        Element e = new Element("selections");
        // Every selection is written, even when the chain is null.
        for (ReferenceStats stats : selections) {
            writeSelection(stats, e);
        }
        result.addContent(e);

        if (referenceChain != null) {
            e = new Element("referenceChain");
            for (ReferenceStats stats : referenceChain) {
                writeSelection(stats, e);
            }
            result.addContent(e);
        }
    }

    private void writeSelection(ReferenceStats stats, Element e) {
        Element child = new Element(direction.getXmlValue());
        // A LinkedHashMap keeps the properties in the order fillProperties adds them, so addXmlMap
        // receives them in that order.
        LinkedHashMap selectionMap = new LinkedHashMap();
        // Uses getSnapshotSession, whereas the renderer reaches the session view through
        // FrontendFrame.
        SnapshotView snapshotSession = getWalker().getSnapshotSession();
        stats.fillProperties(selectionMap, snapshotSession.getIndex(),
                snapshotSession.getPrimaryMap(),
                snapshotSession.getPropertyMap());
        addXmlMap(selectionMap, child);
        e.addContent(child);
    }
}
