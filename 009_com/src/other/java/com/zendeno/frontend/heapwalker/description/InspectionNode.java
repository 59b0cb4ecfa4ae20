/*
 * Describes an inspection and keeps its calculated state in step with what the heap walker shows.
 * onSelectionChanged and onSnapshotChanged pass the new result to the view's DataProvider, which
 * fills in the inspection's attributes; the inspection's state and node are then refreshed. After
 * a selection has been seen, snapshot changes instead look up the matching row's text and show it
 * as the selected group. The panel, HTML and XML output are all built from the same attribute
 * list.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.html.HtmlWriter;
import com.zendeno.core.source.model.GroupedResult;
import com.zendeno.core.source.model.MessageResult;
import com.zendeno.frontend.sections.heapwalker.DataProvider;
import com.zendeno.frontend.sections.heapwalker.DescriptionNode;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.analysis.InspectionState;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;
import com.zendeno.frontend.k.c.e.e.inspection.InspectionHandler;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class InspectionNode<H extends InspectionHandler> extends DescriptionNode {
    private H inspection;
    /**
     * Created hidden by buildPanel, so onSnapshotChanged needs the panel to have been built before
     * it can show a group name.
     */
    private JLabel selectedGroupLabel;
    /**
     * Null until the first onSelectionChanged call. While it is null, onSnapshotChanged calculates
     * attributes instead of looking up a group name.
     */
    private MessageResult selectionState;
    /**
     * Null when no row matches the current snapshot. It is then left out of the HTML and XML and
     * the label is hidden.
     */
    private String selectedGroupName;

    public InspectionNode( H inspection, HeapWalkerView view ) {
        super( view );
        this.inspection = inspection;
    }

    public H getInspection() {
        return inspection;
    }

    @Override
    protected String getTitle() {
        return HeapWalkerMessages.getString( "inspection.0.label", new Object[]{inspection.getType().toString()} );
    }

    @Override
    protected void buildPanel( JPanel panel ) {
        selectedGroupLabel = new JLabel();
        // The label starts hidden and is only shown once a matching group name is found.
        selectedGroupLabel.setVisible( false );
        panel.add( EdtRunner.createRow( (Component) new JLabel( HeapWalkerMessages.getString( "selected.group.label" ) ), (JComponent) selectedGroupLabel ), "newline" );
        panel.add( EdtRunner.wrapLabel( selectedGroupLabel ) );
        for ( Attribute attribute : getInspection().getAttributes() ) {
            attribute.addToPanel( panel );
        }
    }

    @Override
    protected void writeText( PrintWriter stream, File attachmentDir ) {
        List attributes = getInspection().getAttributes();
        // With no attributes, nothing is written at all, including the selected group row.
        if ( attributes.isEmpty() ) {
            return;
        }

        stream.print( "<table border=\"0\" cellpadding=\"0\">\n" );
        if ( selectedGroupName != null ) {
            stream.print( "<tr><td>Selected group:&nbsp;</td><td>" );
            stream.print( HtmlWriter.escape( selectedGroupName ) );
            stream.print( "</td></tr>" );
        }
        for ( Attribute attribute : (List<Attribute>) attributes ) {
            attribute.writeHtml( stream, attachmentDir );
        }
        stream.print( "</table>" );
    }

    @Override
    protected void writeAttributes( Element element ) {
        super.writeAttributes( element );
        if ( selectedGroupName != null ) {
            element.setAttribute( "selectedGroup", selectedGroupName );
        }
        // Writes the enum name(), while the title uses toString().
        element.setAttribute( "type", inspection.getType().name() );
        for ( Attribute attribute : getInspection().getAttributes() ) {
            attribute.addToXml( element );
        }
    }

    @Override
    protected void writeChildren( Element element ) {
        super.writeChildren( element );
        for ( Attribute attribute : getInspection().getAttributes() ) {
            attribute.addChildrenToXml( element );
        }
    }


    @Override
    protected String getTypeName() {
        return "inspection";
    }


    @Override
    public void onSnapshotChanged( GroupedResult result ) {
        super.onSnapshotChanged( result );
        if ( selectionState == null ) {
            // Without a selection, attributes are calculated straight from the snapshot result,
            // and the state is then set to CALCULATED.
            getDataProvider().apply( inspection.getAttributes(), result );
            markCalculated();
        }
        else {
            // The label update is posted to the Swing event thread because this method may be
            // called from another thread. The field is read again when the task runs, so a later
            // call may replace the value first.
            selectedGroupName = findMatchingText( result );
            EventQueue.invokeLater( () -> {
                if ( selectedGroupName != null ) {
                    selectedGroupLabel.setVisible( true );
                    selectedGroupLabel.setText( selectedGroupName );
                }
                else {
                    selectedGroupLabel.setText( "" );
                    selectedGroupLabel.setVisible( false );
                }
            } );
        }
    }


    private String findMatchingText( GroupedResult result ) {
        for ( MessageResult.ReportRow reportRow : selectionState.getRows() ) {
            // Matches by object identity, so only the exact result instance counts; an equal but
            // separate instance does not match.
            if ( reportRow.getSnapshot() == result ) {
                return reportRow.getText();
            }
        }
        return null;
    }

    @Override
    public void onSelectionChanged( MessageResult messageResult ) {
        super.onSelectionChanged( messageResult );

        // Stored before the resolved check, so later snapshot changes look up group names even for
        // a resolved result.
        selectionState = messageResult;
        // An unresolved result is calculated right away. A resolved one resets the inspection to
        // NONE and refreshes its node.
        if ( !messageResult.isResolved() ) {
            getDataProvider().apply( inspection.getAttributes(), messageResult );
            markCalculated();
        }
        else {
            inspection.setState( InspectionState.NONE );
            inspection.getNode().refresh();
        }
    }

    private void markCalculated() {
        inspection.setState( InspectionState.CALCULATED );
        inspection.getNode().refresh();
    }

    @Override
    public void refreshState() {
        // The state is taken from whether the data provider already has values for these
        // attributes, not from earlier calls.
        boolean isCalculated = getDataProvider().isCalculated( inspection.getAttributes() );
        inspection.setState( isCalculated ? InspectionState.CALCULATED : InspectionState.NONE );
        inspection.getNode().refresh();
    }

    private DataProvider getDataProvider() {
        return inspection.getView().getDataProvider();
    }
}
