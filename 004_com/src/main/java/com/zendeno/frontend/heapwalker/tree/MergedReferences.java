/*
 * Represents a selection built from one or more merged reference chains, each an ordered
 * ReferenceLink array. It produces a title, a Swing list panel, an HTML export and an XML
 * description. createPanel builds the ReferenceChainPanel that writeContent later reads, so the
 * panel must be created before HTML is written. Each chain is one list entry drawn link by link by
 * ReferenceChainRenderer, and in XML it becomes a referenceChain element with one child per link.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.welneria.framework.html.HtmlExport;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.config.heap.references.ReferenceLink;
import com.zendeno.core.config.heapwalker.selection.SelectionMode;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.heapwalker.AbstractSelection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.graph.ItemKind;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jdom2.Element;

public class MergedReferences extends AbstractSelection
{
    /**
     * Item name that fills the placeholder of the merged-title messages.
     */
    private String name;
    /**
     * Written as the "direction" attribute, and also used as the element name for every link in
     * the XML chains.
     */
    private String direction;
    private final ItemKind aggregationLevel;
    /**
     * Assigned only in createPanel; null until then.
     */
    private ReferenceChainPanel panel;

    /**
     * One array per chain; the list order fixes both the display order and the XML order.
     */
    private List<ReferenceLink[]> references;
    private SelectionMode selectionMode;



    public MergedReferences (
            final List<ReferenceLink[]> references,
            final SelectionMode selectionMode,
            final ItemKind aggregationLevel,
            final String referenceDirection,
            final String itemName,
            final HeapWalkerView heapWalkerView)
    {
        super(heapWalkerView);

        this.aggregationLevel = aggregationLevel;
        this.direction = referenceDirection;
        this.references = references;
        this.selectionMode = selectionMode;
        this.name = itemName;
    }



    @Override
    protected String getTitle ()
    {
        // The message depends on the chain count: 3 chains use the "multiple merged" text, while 1
        // chain, or an empty list, uses the single "merged" text.
        StringBuilder titleBuilder = new StringBuilder(
                references.size() > 1 ?
                FrontendMessages.getMessage("multiple.merged.0.label", new Object[]{name}) :
                FrontendMessages.getMessage("merged.0.label", new Object[]{name}));
        appendSelectionMode(titleBuilder);

        return titleBuilder.toString();
    }



    /**
     * Protected so subclasses can add more text after the selection mode, as DominatorTree does
     * with its direction.
     */
    protected void appendSelectionMode (final StringBuilder titleBuilder)
    {
        titleBuilder.append(", ");
        titleBuilder.append(selectionMode.getName());
    }



    @Override
    protected void createPanel (final JPanel panel)
    {
        // Stores the panel so that writeContent can export the same chains later.
        this.panel = new ReferenceChainPanel(panel, references);
    }



    @Override
    protected void writeContent (final PrintWriter writer, final File imageFolder)
    {
        // Relies on createPanel having run first; before that this field is null.
        panel.writeHtml(writer, imageFolder);
    }



    @Override
    public String getTreeType ()
    {
        return "mergedReferences";
    }



    @Override
    protected void addXmlAttributes (final Element treeElement)
    {
        super.addXmlAttributes(treeElement);

        // Attributes are added after the base attributes, in the order direction, selection mode,
        // aggregation level.
        treeElement.setAttribute("direction", direction);
        treeElement.setAttribute("selectionMode", selectionMode.getName());
        treeElement.setAttribute("aggregationLevel", aggregationLevel.getName());
    }



    @Override
    protected void addXmlContent (final Element treeElement)
    {
        // Base content comes first; the chains are appended after it.
        super.addXmlContent(treeElement);

        Element referenceChainElements;

        // Each chain yields one referenceChain element with its links in array order; a chain with
        // zero links gives an empty element.
        for (ReferenceLink[] chain : references)
        {
            referenceChainElements = new Element("referenceChain");
            for (ReferenceLink referenceLink : chain)
            {
                addReferenceToElement(referenceLink, referenceChainElements);
            }
            treeElement.addContent(referenceChainElements);
        }
    }



    /**
     * Builds one child element for a link and attaches it to the given chain element, which is
     * named treeElement here.
     */
    private void addReferenceToElement (final ReferenceLink reference, final Element treeElement)
    {
        // The element is named after the direction string, so every link is tagged with the
        // reference direction.
        Element referenceElement = new Element(direction);

        // LinkedHashMap keeps the attributes in the order the reference inserts them, so they are
        // written in that order.
        Map attributeMap = new LinkedHashMap();
        FrameContext frameContext = getHeapWalkerView().getFrameContext();
        // Uses the frame's name format, style and display options, so the XML names follow the
        // same settings as the on-screen names.
        reference.addXMLAttributes(attributeMap, frameContext.getNameFormat(), frameContext.getStyleSettings(),
                  frameContext.getDisplayOptions());
        addAttributes(attributeMap, referenceElement);
        treeElement.addContent(referenceElement);
    }



    /**
     * List panel over the chains; the label and the header text both come from the
     * "reference.chain.label" message.
     */
    private class ReferenceChainPanel extends AbstractSelection.ListPanel
    {
        public ReferenceChainPanel (final JPanel panel, final List<ReferenceLink[]> referenceChains)
        {
            super(panel, FrontendMessages.getMessage("reference.chain.label"), referenceChains,
                  FrontendMessages.getMessage("reference.chain.label") + ":");
        }



        @Override
        protected Object[] getChainArray (final Object userObject)
        {
            return castChain(userObject);
        }



        @Override
        protected void writeChain (final Object userObject, final PrintWriter writer, final File imageFolder)
        {
            // A fresh renderer and an empty JList are made for each chain; the list only provides
            // the context that the renderer call requires.
            ReferenceChainRenderer renderer = new ReferenceChainRenderer();
            JList list = new JList();

            ReferenceLink[] chain = castChain(userObject);
            for (ReferenceLink referenceLink : chain)
            {
                // Each link is rendered as index 0, unselected and without focus, so the export
                // shows plain cell styling.
                Component component = renderer.getListCellRendererComponent(list, referenceLink, 0, false, false);
                // A component that is neither a JLabel nor a JPanel produces no HTML output.
                if (component instanceof JLabel)
                {
                    HtmlExport.writeLabel(writer, (JLabel) component, imageFolder);
                }
                else if (component instanceof JPanel)
                {
                    HtmlExport.writePanel(writer, (JPanel) component, imageFolder);
                }
            }
        }



        @Override
        protected ListCellRenderer createRenderer ()
        {
            return new ReferenceChainRenderer();
        }



        /**
         * Entries must be ReferenceLink arrays, as supplied from referenceChains; any other object
         * makes this cast throw ClassCastException.
         */
        private ReferenceLink [] castChain (final Object userObject)
        {
            return (ReferenceLink[]) userObject;
        }
    }



    /**
     * Draws a single ReferenceLink in a cell, for both the Swing list and the HTML export.
     */
    private class ReferenceChainRenderer extends StyledListRenderer
    {
        @Override
        public void customizeStyledLabel (final JList list, final Object value,
                final int index, final boolean isSelected, final boolean cellHasFocus)
        {
            // The renderer is reused from cell to cell, so style ranges left over from the
            // previous value are cleared first.
            clearStyleRanges();

            // The main frame is cast to MainWindow to reach its frame context and naming settings.
            MainWindow mainWindow = (MainWindow) MergedReferences.this.getHeapWalkerView().getMainFrame();
            FrameContext frameContext = mainWindow.getContext();

            ReferenceLink referenceLink = (ReferenceLink) value;
            // A source-only reference shows only the plain description of its source; any other
            // reference gets its styled name.
            if (referenceLink.getReferenceType().isSourceOnly())
            {
                setText(HeapObjectSource.getDescription(referenceLink.getSource(), frameContext.getNameFormat()));
            }
            else
            {
                StyledLabelBuilder.setStyledText(this, referenceLink.getNameWithStyle(frameContext.getNameFormat(),
                      frameContext.getStyleSettings(), frameContext.getDisplayOptions()).toStyledText());
            }
        }
    }
}
