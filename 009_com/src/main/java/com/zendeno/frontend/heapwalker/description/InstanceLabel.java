/*
 * Describes a single heap object by its display text. buildPanel turns the text into a styled
 * label. That label is then reused for both the HTML export and the plain-text "verbose" XML
 * attribute. All three are skipped when the text is null.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.html.HtmlWriter;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.sections.heapwalker.DescriptionNode;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class InstanceLabel extends DescriptionNode {
    private String instanceText;
    /**
     * Created only in buildPanel. writeText relies on it having been built first whenever
     * instanceText is non-null.
     */
    private StyledLabel instanceLabel;

    public InstanceLabel( String instanceText, HeapWalkerView view ) {
        super( view );
        this.instanceText = instanceText;
    }

    @Override
    protected String getTitle() {
        return HeapWalkerMessages.getString( "instance.label" );
    }


    @Override
    protected void buildPanel( JPanel panel ) {
        if ( instanceText != null ) {
            // The text is parsed as styled-label markup, not shown literally.
            instanceLabel = StyledLabelBuilder.createStyledLabel( instanceText );
            panel.add( instanceLabel, "newline, skip" );
        }
    }


    @Override
    protected void writeText( PrintWriter stream, File attachmentDir ) {
        if ( instanceText != null ) {
            // Exports the built label rather than the raw text, so the styling shows up in the
            // HTML.
            HtmlWriter.writeStyledLabel( instanceLabel, stream );
        }
    }


    @Override
    public String getTypeName() {
        return "object";
    }


    @Override
    protected void writeAttributes( Element element ) {
        super.writeAttributes( element );
        // Checks the label instead of the text. Before buildPanel runs, no verbose attribute is
        // written even if text exists.
        if ( instanceLabel != null ) {
            element.setAttribute( "verbose", StyledLabelUtil.toPlainText( instanceLabel ) );
        }
    }
}
