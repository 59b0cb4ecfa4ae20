/*
 * Describes a selection step built from one or more merged reference chains, each chain an array
 * of describable segments. The step name combines a localized label with the filter mode, and
 * subclasses can extend it through appendDescription. fillPanel creates a list view of the chains,
 * and writeDetails later hands HTML export to that view, so the panel must be filled before
 * details are written. In XML each chain becomes a referenceChain element with one child per
 * segment. Statistics carry the direction, the filter mode and the aggregation level.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.gui.quicksearch.StyledListRenderer;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heapwalker.references.AggregationLevel;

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

public class MergedReferencesDescription extends SelectionStep {
    /**
     * Each array is one chain, in segment order; the number of chains picks the single or multiple
     * form of the step name.
     */
    private List<Describable[]> references;
    private ReferenceFilter selectionMode;
    /**
     * Holds the description key passed in; it fills argument 0 of the localized name message.
     */
    private String label;
    private final AggregationLevel aggregationLevel;
    /**
     * Used both as a statistics attribute value and as the element name for every segment, so it
     * must be a legal XML name or JDOM rejects it.
     */
    private String direction;
    /**
     * Set only in fillPanel; writeDetails reads it.
     */
    private MergedReferencesDescription.ReferenceChainView view;

    public MergedReferencesDescription(List<Describable[]> refs, ReferenceFilter mode, AggregationLevel aggregationLevel,
                                       String direction, String descriptionKey, DescriptionContext ctx) {
        super(ctx);
        this.aggregationLevel = aggregationLevel;
        this.direction = direction;
        this.references = refs;
        this.selectionMode = mode;
        label = descriptionKey;
    }

    @Override
    protected String getStepName() {
        // With two or more chains the multiple-form message is used; with one or none, the single
        // form.
        StringBuilder sb = new StringBuilder(references.size() > 1 ?
                HeapWalkerMessages.getString("multiple.merged.0.label", new Object[]{label}) :
                HeapWalkerMessages.getString("merged.0.label", new Object[]{label}));
        appendDescription(sb);
        return sb.toString();
    }

    /**
     * Override hook: subclasses call super to keep the mode and then append their own
     * comma-separated parts.
     */
    protected void appendDescription(StringBuilder sb) {
        sb.append(", ");
        sb.append(selectionMode.getDisplayName());
    }

    @Override
    protected void fillPanel(JPanel panel) {
        view = new MergedReferencesDescription.ReferenceChainView(panel, references);
    }

    @Override
    protected void writeDetails(PrintWriter writer, File destDir) {
        view.writeItems(writer, destDir);
    }

    @Override
    public String getXmlName() {
        return "mergedReferences";
    }

    @Override
    protected void fillStatistics(Element parent) {
        super.fillStatistics(parent);
        parent.setAttribute("direction", direction);
        parent.setAttribute("selectionMode", selectionMode.getDisplayName());
        parent.setAttribute("aggregationLevel", aggregationLevel.getKey());
    }

    @Override
    protected void addDetailsXml(Element parent) {
        super.addDetailsXml(parent);
        // Segment order inside each chain is kept in the XML output, one element per segment.
        for (Describable[] segments : references) {
            Element element = new Element("referenceChain");
            for (Describable segment : segments) addReferenceLinks(segment, element);
            parent.addContent(element);
        }
    }

    private void addReferenceLinks(Describable reference, Element parent) {
        Element element = new Element(direction);
        // The segment fills this map with attribute names and values, and addAttributes copies
        // them onto the element; the linked map keeps insertion order.
        LinkedHashMap map = new LinkedHashMap<>();
        SessionPanel sp = getContext().getSessionPanel();
        // The same session panel is passed for all three provider arguments.
        reference.addXMLAttributes(map, sp, sp, sp);
        addAttributes(map, element);
        parent.addContent(element);
    }


    /**
     * Renders one chain segment. Class nodes get a class description built by
     * ReferenceType.describeClass from the segment's estimated size; other segments show their
     * styled name.
     */
    private class ReferenceChainRenderer extends StyledListRenderer {
        @Override
        public void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The renderer is reused for many cells, so style ranges left from the previous cell
            // are cleared first.
            clearStyleRanges();
            // Looked up on every call, so rendering follows whichever session panel is active at
            // that moment; the owner must be a FrontendContext and the panel a ClassDescProvider.
            SessionPanel connector = ((FrontendContext) MergedReferencesDescription.this.getContext().getOwner()).getActiveSessionPanel();
            Describable reference = (Describable) value;
            if (reference.getRenderer().isClassNode()) {
                setText(ReferenceType.describeClass(reference.getEstimatedSize(), (ClassDescProvider) connector));
            } else {
                StyledLabelBuilder.setStyledText(this, reference.getNameWithStyle(connector, connector, connector).getStyledText());
            }
        }
    }

    /**
     * Lists the chains; toItems expands each list entry into its segments.
     */
    private class ReferenceChainView extends SelectionStep.ItemSelector {
        public ReferenceChainView(JPanel panel, List references) {
            super(panel,
                    HeapWalkerMessages.getString("reference.chain.label"),
                    references,
                    HeapWalkerMessages.getString("reference.chain.label") + ":"
            );
        }

        @Override
        protected Object[] toItems(Object reference) {
            return toChain(reference);
        }

        @Override
        protected void writeItem(Object reference, PrintWriter writer, File destDir) {
            // Export renders each segment off screen with a new renderer and an empty list, then
            // writes the resulting component.
            ListCellRenderer renderer = new ReferenceChainRenderer();
            JList list = new JList();
            for (Describable segment : toChain(reference)) {
                Component c = renderer.getListCellRendererComponent(list, segment, 0, false, false);
                // Only label and panel components are exported; any other component type is
                // skipped silently.
                if (c instanceof JLabel) {
                    JLabel label = (JLabel) c;
                    ExportUtils.exportComponent(writer, label, destDir);
                } else if (c instanceof JPanel) {
                    JPanel panel = (JPanel) c;
                    ExportUtils.exportComponent(writer, panel, destDir);
                }
            }
        }

        @Override
        protected ListCellRenderer createRenderer() {
            return new ReferenceChainRenderer();
        }

        /**
         * Items come from the chain list given to the constructor, each one a Describable[].
         */
        private Describable[] toChain(Object reference) {
            return (Describable[]) reference;
        }
    }
}
