/*
 * Describes a selection made from cumulated references. The selected reference entries become the
 * labels of the multi-label superclass, and an optional chain of references is shown in a list,
 * written to HTML and exported to XML. The direction decides the wording and, for incoming
 * references, whether reference holders or referenced objects were selected. Rendering and export
 * describe each reference using the session's snapshot and thread map, while the constructor
 * labels are made without them.
 */
package com.zendeno.frontend.description;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.comm.types.Direction;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.sylanex.base.html.HtmlEscaper;
import com.welneria.framework.gui.ExtendedList;
import com.sylanex.base.widgets.list.StyledCellRenderer;

import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Element;

/**
 * A description node of a cumulated path of references.
 */
public class ReferenceChainNode extends MultiLabelDescription {

    // instance fields ---------------------------------------------------------

    private Direction          direction;

    /**
     * May be <code>null</code>.
     */
    private ReferenceStats[]   referenceChain;

    /**
     * The selections that led to this description node.
     */
    private ReferenceStats[]   selections;

    /**
     * Used for wording and exported only when the direction is INCOMING.
     */
    private boolean            selectReferenceHolders;

    /**
     * Created in addControls, and only when a chain exists.
     */
    private JList              referenceChainList;
    private JScrollPane        chainScrollPane;

    // private static methods --------------------------------------------------

    private static String[] namesOf(ReferenceStats[] references) {
        final String[] result = new String[references.length];
        for (int j = 0; j < result.length; j++) {
            // The labels are described without a snapshot or thread map, unlike the renderer and
            // the XML export, which pass the session's.
            result[j] = references[j].describe(null, null).getText();
        }
        return result;
    }

    // constructors ------------------------------------------------------------

    public ReferenceChainNode(Direction direction,
                              ReferenceStats[] referenceChain,
                              ReferenceStats[] selections,
                              boolean selectReferenceHolders,
                              HeapWalkerView host) {
        // namesOf runs before any field is set; unlike referenceChain, selections must not be
        // null.
        super(namesOf(selections), host);
        this.direction = direction;
        this.referenceChain = referenceChain;
        this.selections = selections;
        this.selectReferenceHolders = selectReferenceHolders;
    }

    // Description implementation ----------------------------------------------

    @Override
    protected String getPluralName() {
        // label(true) is the plural direction label; for incoming references it gains ", reference
        // holders" or ", referenced objects".
        StringBuilder result = new StringBuilder(direction.label(true));
        if (direction == Direction.INCOMING) {
            result.append(", ");
            if (selectReferenceHolders) {
                result.append("reference holders");
            }
            else {
                result.append("referenced objects");
            }
        }
        return result.toString();
    }

    @Override
    protected String getSingularName() {
        // Capitalizes the first letter of the plural text, so "x, referenced objects" becomes "X,
        // referenced objects"; the text must not be empty, or charAt(0) throws.
        String pluralName = getPluralName();
        StringBuffer buf = new StringBuffer();
        buf.append(Character.toUpperCase(pluralName.charAt(0)));
        buf.append(pluralName.substring(1));
        return buf.toString();
    }

    @Override
    protected void addControls(JPanel host) {
        super.addControls(host);
        // Without a chain, the whole chain section is left out.
        if (referenceChain != null) {
            referenceChainList = new ExtendedList(referenceChain);
            referenceChainList.setCellRenderer(new ReferenceChainRenderer());
            chainScrollPane = new JScrollPane(referenceChainList);
            sizeScrollPane(referenceChainList, chainScrollPane, true);
            host.add(new JLabel("Reference chain:"), "newline");
            host.add(chainScrollPane, "growx");
        }
    }

    @Override
    protected void writeDetails(PrintWriter out, File zipRoot) {
        super.writeDetails(out, zipRoot);
        if (referenceChain != null) {
            out.print("<p>Reference chain:<br/>\n");
            // A single renderer is reused for every entry, and its customizeStyledLabel clears the
            // previous style ranges each time.
            ReferenceChainRenderer renderer = new ReferenceChainRenderer();
            for(ReferenceStats reference: referenceChain) {
                // The renderer is used off-screen here only to produce the styled text for
                // writeLabel, so the list argument is null and the index, selection and focus
                // values are fixed.
                renderer.customizeStyledLabel(null, reference, 0, false, false);
                HtmlEscaper.writeLabel(renderer, out);
                out.print("<br />\n");
            }
        }
    }

    // XmlExportable Implementation --------------------------------------------

    @Override
    public String getElementName() {
        return "cumulatedReferences";
    }

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // xmlName also names each reference element written by writeChainElement.
        parent.setAttribute("direction", direction.xmlName());
        if (direction == Direction.INCOMING) {
            parent.setAttribute("selectReferenceHolders", Boolean.toString(selectReferenceHolders));
        }
    }

    @Override
    protected void addChildren(Element parent) {
        super.addChildren(parent);
        // The selections element is always written, even when it is empty; the chain element only
        // when a chain exists.
        Element selectionElement = new Element("selections");
        for (ReferenceStats reference: selections) {
            writeChainElement(reference, selectionElement);
        }
        parent.addContent(selectionElement);
        if (referenceChain != null) {
            Element chainElement = new Element("referenceChain");
            for (ReferenceStats reference: referenceChain) {
                writeChainElement(reference, chainElement);
            }
            parent.addContent(chainElement);
        }
    }

    // private methods ---------------------------------------------------------

    private void writeChainElement(ReferenceStats reference, Element referenceElement) {
        Element chainElement = new Element(direction.xmlName());
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        // The reference fills its own attributes using the snapshot and thread map of the
        // context's progress view; the ordered map keeps them in that order.
        SessionViewPanel sessionView = getContext().getProgressView();
        reference.describeInto(attributes, sessionView.getSnapshot(), sessionView.getThreadsById());
        setAttributes(attributes, chainElement);
        referenceElement.addContent(chainElement);
    }

    // inner classes -----------------------------------------------------------

    private class ReferenceChainRenderer extends StyledCellRenderer {

        @Override
        public void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The renderer is reused across cells, so the style ranges of the previous value are
            // cleared before the new text is applied.
            clearStyleRanges();
            // The cast requires the context window to be a MainWindow.
            SessionViewPanel view = ((MainWindow)getContext().getWindow()).getSessionPanel();
            StyledLabelBuilder.setStyledText(this, ((ReferenceStats)value).describe(view.getSnapshot(), view.getThreadsById()).getText());
        }

    }

}
