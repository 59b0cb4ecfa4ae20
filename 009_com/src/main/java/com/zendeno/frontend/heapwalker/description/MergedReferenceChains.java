/*
 * Describes one or more merged reference chains, where each chain is an array of ChainLink. The
 * title switches wording when there is more than one chain, and appendDetails is the hook
 * subclasses extend. buildPanel creates the list panel that writeText later exports, so the panel
 * must be built before the export. The XML output holds one referenceChain element per chain.
 * Inside it, each link is an element named after the direction string, with attributes that the
 * link fills in itself.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.welneria.framework.html.HtmlWriter;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.heap.ReferenceType;
import com.zendeno.core.source.filter.selection.SelectionMode;
import com.zendeno.core.source.model.EntryResolver;
import com.zendeno.core.source.model.chain.ChainLink;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.heapwalker.DescriptionNode;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.references.AggregationLevel;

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

public class MergedReferenceChains extends DescriptionNode {
    private List<ChainLink[]> referenceChains;
    private SelectionMode selectionMode;
    private String mergedLabel;
    private String direction;
    /**
     * Used only for the aggregationLevel XML attribute in this class.
     */
    private final AggregationLevel aggregationLevel;
    /**
     * Set only by buildPanel and dereferenced by writeText.
     */
    private MergedChainPanel chainPanel;

    public MergedReferenceChains( List<ChainLink[]> referenceChains, SelectionMode selectionMode, AggregationLevel aggregationLevel,
                                  String direction, String mergedLabel, HeapWalkerView view ) {
        super( view );
        this.aggregationLevel = aggregationLevel;
        this.direction = direction;
        this.referenceChains = referenceChains;
        this.selectionMode = selectionMode;
        this.mergedLabel = mergedLabel;
    }


    @Override
    protected String getTitle() {
        // With 2 chains the "multiple.merged.0.label" key is used, and with 0 or 1 the singular
        // key; mergedLabel fills argument 0 in both.
        StringBuilder builder = new StringBuilder( referenceChains.size() > 1
                ? HeapWalkerMessages.getString( "multiple.merged.0.label", new Object[]{mergedLabel} )
                : HeapWalkerMessages.getString( "merged.0.label", new Object[]{mergedLabel} ) );
        // Details come after the base label, so subclasses can append more text by overriding
        // appendDetails.
        appendDetails( builder );
        return builder.toString();
    }

    /**
     * Adds ", " plus the selection mode name. Overrides should call this first to keep that order.
     */
    protected void appendDetails( StringBuilder builder ) {
        builder.append( ", " );
        builder.append( selectionMode.getName() );

    }

    @Override
    protected void buildPanel( JPanel panel ) {
        chainPanel = new MergedChainPanel( panel, referenceChains );
    }

    @Override
    protected void writeText( PrintWriter stream, File attachmentDir ) {
        chainPanel.writeHtml( stream, attachmentDir );
    }


    @Override
    public String getTypeName() {
        return "mergedReferences";
    }

    @Override
    protected void writeAttributes( Element element ) {
        super.writeAttributes( element );
        element.setAttribute( "direction", direction );
        element.setAttribute( "selectionMode", selectionMode.getName() );
        element.setAttribute( "aggregationLevel", aggregationLevel.getName() );
    }

    @Override
    protected void writeChildren( Element element ) {
        super.writeChildren( element );
        // Each chain becomes its own referenceChain element, so separate chains stay separate in
        // the XML.
        for ( ChainLink[] referenceChain : referenceChains ) {
            Element chainElement = new Element( "referenceChain" );
            for ( ChainLink chainLink : referenceChain ) {
                writeChain( chainLink, chainElement );
            }
            element.addContent( chainElement );
        }
    }

    private void writeChain( ChainLink chain, Element referenceChain ) {
        // The direction string is used as the XML element name, so it must be a valid element
        // name.
        Element chainElement = new Element( direction );
        LinkedHashMap attributes = new LinkedHashMap<>();
        SessionPanel sessionPanel = getView().getSessionPanel();
        // The link writes its own attributes into an ordered map. The same session panel is passed
        // for all three parameters, and the insertion order decides the attribute order.
        chain.addXMLAttributes( attributes, sessionPanel, sessionPanel, sessionPanel );
        writeAttributeMap( attributes, chainElement );
        referenceChain.addContent( chainElement );
    }

    /**
     * Connects ItemListPanel to chain arrays: each list item is one ChainLink[] and is shown with
     * ChainCellRenderer.
     */
    private class MergedChainPanel extends ItemListPanel {
        public MergedChainPanel( JPanel panel, List<ChainLink[]> referenceChains ) {
            // The reference chain message is used twice: once as the title and once, with a colon,
            // as the caption.
            super( panel, HeapWalkerMessages.getString( "reference.chain.label" ), referenceChains,
                    HeapWalkerMessages.getString( "reference.chain.label" ) + ":" );
        }


        @Override
        protected Object[] getItems( Object item ) {
            return toChain( item );
        }


        @Override
        protected void writeItem( Object item, PrintWriter stream, File attachmentDir ) {
            // Uses a fresh renderer and a throwaway JList, so the export does not depend on the
            // on-screen list.
            ChainCellRenderer renderer = new ChainCellRenderer();
            JList list = new JList();
            for ( ChainLink chainLink : toChain( item ) ) {
                // Renders each link as row 0, not selected and without focus, so the export shows
                // no selection highlight.
                Component chainComponent = renderer.getListCellRendererComponent( list, chainLink, 0, false, false );
                // Only label and panel components are exported; a link rendered as any other
                // component type adds nothing to the stream.
                if ( chainComponent instanceof JLabel ) {
                    HtmlWriter.writeLabel( stream, (JLabel) chainComponent, attachmentDir );
                }
                else if ( chainComponent instanceof JPanel ) {
                    HtmlWriter.writePanel( stream, (JPanel) chainComponent, attachmentDir );
                }
            }
        }


        @Override
        protected ListCellRenderer createRenderer() {
            return new ChainCellRenderer();
        }

        private ChainLink[] toChain( Object item ) {
            return (ChainLink[]) item;
        }
    }

    private class ChainCellRenderer extends StyledListRenderer {
        @Override
        public void customizeStyledLabel( JList list, Object object, int row, boolean selected, boolean hasFocus ) {
            // Style ranges are cleared first because the renderer is reused for each row, and
            // ranges from the previous link would otherwise carry over.
            clearStyleRanges();
            // This assumes the view's container is a FrontendFrame. Otherwise the cast throws.
            SessionPanel sessionPanel = ( (FrontendFrame) MergedReferenceChains.this.getView().getContainer() ).getSessionPanel();
            ChainLink chainLink = (ChainLink) object;
            // An aggregated link shows just its class name, resolved through the session panel.
            // Any other link shows its own styled name.
            if ( chainLink.getType().isAggregated() ) {
                setText( ReferenceType.className( chainLink.getClassId(), (EntryResolver) sessionPanel ) );
            }
            else {
                StyledLabelBuilder.setStyledText( this, chainLink.getNameWithStyle( sessionPanel, sessionPanel, sessionPanel ).getText() );
            }
        }
    }
}
