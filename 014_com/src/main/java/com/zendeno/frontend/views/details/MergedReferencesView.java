/*
 * Presents a list of merged reference chains, each an AggregateKey array, as a heap-walker
 * selection step. It supplies a title, a Swing chain selector, an HTML export and XML output.
 * buildControls creates the ReferenceChainTable that writeDetails later exports, so buildControls
 * must run before writeDetails. In XML, each chain becomes a "referenceChain" element with one
 * child per node, and each child is named after the direction string. ReferenceChainRenderer draws
 * a node as a bare class name when it is aggregated, and as a styled name otherwise, resolving
 * both against the session's classes, objects and settings.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker.dominator.AggregateMode;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jdom2.Element;

public class MergedReferencesView extends SelectionStep {
    private List<AggregateKey[]> references;
    private ReferenceMode selectionMode;
    private String direction;
    private final AggregateMode aggregationLevel;
    /**
     * Stays null until buildControls runs, and writeDetails dereferences it.
     */
    private ReferenceChainTable referenceTable;

    public MergedReferencesView(List<AggregateKey[]> references,
                                ReferenceMode selectionMode,
                                AggregateMode aggregationLevel,
                                String direction,
                                HeapWalkerView mainView) {
        super(mainView);
        this.aggregationLevel = aggregationLevel;
        this.direction = direction;
        this.references = references;
        this.selectionMode = selectionMode;
    }

    @Override
    protected String getTitle() {
        // "Multiple merged" appears only for more than one chain; one chain or an empty list gives
        // "Merged". With two chains the title is "Multiple merged " + direction + ", " + the mode
        // name.
        StringBuilder sb = new StringBuilder(references.size() > 1 ? "Multiple merged" : "Merged");
        appendDescription(sb);
        return sb.toString();
    }

    /**
     * Protected so subclasses can extend the description; MergedDominatorsView calls this and then
     * appends its own dominator direction.
     */
    protected void appendDescription(StringBuilder sb) {
        sb.append(' ');
        sb.append(direction);
        sb.append(", ");
        sb.append(selectionMode.getName());
    }

    @Override
    protected void buildControls(JPanel panel) {
        // Kept in a field because writeDetails exports through the same table.
        referenceTable = new ReferenceChainTable(panel, references);
    }

    @Override
    protected void writeDetails(PrintWriter out, File outputDirectory) {
        referenceTable.writeHtml(out, outputDirectory);
    }

    @Override
    public String getElementName() {
        return "mergedReferences";
    }

    @Override
    protected void addAttributes(Element element) {
        super.addAttributes(element);
        element.setAttribute("direction", direction);
        element.setAttribute("selectionMode", selectionMode.getName());
        element.setAttribute("aggregationLevel", aggregationLevel.getKey());
    }

    @Override
    protected void addChildElements(Element element) {
        super.addChildElements(element);
        // Writes one "referenceChain" element per chain, with its nodes in array order.
        for (AggregateKey[] referenceChain : references) {
            Element chainElement = new Element("referenceChain");
            for (AggregateKey node : referenceChain) {
                writeReferenceChain(node, chainElement);
            }
            element.addContent(chainElement);
        }
    }

    private void writeReferenceChain(AggregateKey node, Element element) {
        // The direction string is used as the element name, and jdom2 rejects names that are not
        // legal XML names.
        Element childElement = new Element(direction);
        // The LinkedHashMap keeps the order in which addXMLAttributes inserted entries; the map is
        // then handed to putAttributes for the child element.
        LinkedHashMap attributes = new LinkedHashMap();
        SessionView sw = getSession().getSessionView();
        node.addXMLAttributes(attributes, sw.getClasses(), sw.getObjects(),
                              sw.getSettingsCache());
        putAttributes(attributes, childElement);
        element.addContent(childElement);
    }

    /**
     * Item selector whose items are whole chains; expandItem turns a selected row into its array
     * of nodes.
     */
    private class ReferenceChainTable extends ItemSelector {
        public ReferenceChainTable(JPanel panel, List<AggregateKey[]> referenceChains) {
            super(panel, "Reference chain", referenceChains, "Reference chain:");
        }

        @Override
        protected Object[] expandItem(Object valueAtRow) {
            return toReferenceChain(valueAtRow);
        }

        @Override
        protected void writeItem(Object value, PrintWriter out, File outputDirectory) {
            // Each node is rendered offscreen with a new renderer and a throwaway JList, and the
            // resulting component is exported as HTML. Components that are neither JLabel nor
            // JPanel produce no output.
            ReferenceChainRenderer renderer = new ReferenceChainRenderer();
            JList list = new JList();
            AggregateKey[] referenceChain = toReferenceChain(value);
            for (AggregateKey item : referenceChain) {
                Component comp = renderer.getListCellRendererComponent(list, item, 0, false, false);
                if (comp instanceof JLabel) {
                    HtmlExport.writeLabel(out, (JLabel) comp, outputDirectory);
                } else if (comp instanceof JPanel) {
                    HtmlExport.writePanel(out, (JPanel) comp, outputDirectory);
                }
            }
        }

        @Override
        protected ListCellRenderer createRenderer() {
            return new ReferenceChainRenderer();
        }

        private AggregateKey[] toReferenceChain(Object value) {
            // Throws ClassCastException if an item is not an AggregateKey array.
            return (AggregateKey[]) value;
        }
    }

    private class ReferenceChainRenderer extends StyledCellRenderer {
        @Override
        public void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Swing reuses renderer instances across cells, so style ranges from the previous cell
            // are cleared first.
            clearStyleRanges();
            SessionFrame sw = (SessionFrame) MergedReferencesView.this.getSession().notifyConnectedWaiting();
            SessionView sv = sw.getMainPanel();
            AggregateKey referenceChainItem = (AggregateKey) value;
            // Aggregated references show only the class name resolved from the id; all others get
            // the full styled name.
            if (referenceChainItem.getReferenceType().isAggregated()) {
                setText(ReferenceType.classNameOf(referenceChainItem.getId(),
                                                  sv.getClasses()));
            } else {
                StyledLabelBuilder.setStyledText(this,
                                                 referenceChainItem.getNameWithStyle(sv.getClasses(),
                                                                                     sv.getObjects(),
                                                                                     sv.getSettingsCache()).getStyledText());
            }
        }
    }

}
