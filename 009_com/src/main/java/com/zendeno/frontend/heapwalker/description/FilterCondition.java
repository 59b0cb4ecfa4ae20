/*
 * Describes a heap walker filter step in three forms: a Swing panel, an HTML export and XML
 * children. One private method, describeCondition, turns the FilterResult into an HTML fragment.
 * Both the panel and the HTML export call it, so the two always show the same condition text. The
 * panel also shows the optional selection path and the expression text. buildPanel creates the
 * path tree, so writeText only prints the path after the panel has been built.
 */
package com.zendeno.frontend.heapwalker.description;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.html.HtmlWriter;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.source.filter.FilterType;
import com.zendeno.core.source.filter.selection.FilterResult;
import com.zendeno.frontend.data.stacktrace.nodes.ObjectNode;
import com.zendeno.frontend.sections.heapwalker.DescriptionNode;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.objects.filter.FilterRequest;
import com.zendeno.frontend.sections.heapwalker.views.objects.filter.FilterTarget;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public class FilterCondition extends DescriptionNode {
    /**
     * Only describeCondition reads this, and only for plain value filters, to find the target type
     * for the description.
     */
    private FilterRequest heapSelection;
    /**
     * May be null; buildPanel then creates no path tree.
     */
    private List<ObjectNode> selectionPath;
    private FilterResult filter;
    /**
     * Null for the four-argument constructor. When set, it is shown in a text panel, exported
     * inside a pre block, and saved as element text for expression filters.
     */
    private String expressionText;
    /**
     * Stays null until buildPanel runs with a non-null selection path.
     */
    private PathTreePanel pathTree;

    public FilterCondition( HeapWalkerView view, FilterRequest heapSelection, List<ObjectNode> path, FilterResult filter ) {
        // Leaves expressionText null, so no text panel or pre block is produced.
        this( view, heapSelection, path, filter, null );
    }

    public FilterCondition( HeapWalkerView view, FilterRequest heapSelection, List<ObjectNode> path, FilterResult filter, String textPanelTitle ) {
        super( view );
        this.heapSelection = heapSelection;
        this.selectionPath = path;
        this.filter = filter;
        this.expressionText = textPanelTitle;
    }

    @Override
    protected String getTitle() {
        String messageID;
        // Only the two expression filter types get their own title key; every other type shares
        // "filter.selection.label".
        switch ( filter.getType() ) {
            case EXPRESSION_LIVE:
                messageID = "filter.selection.live.label";
                break;
            case EXPRESSION_DUMP:
                messageID = "filter.selection.dump.label";
                break;
            default:
                messageID = "filter.selection.label";
                break;
        }
        return HeapWalkerMessages.getString( messageID );
    }


    @Override
    protected void buildPanel( JPanel panel ) {
        if ( selectionPath != null ) {
            // The list is wrapped as one item, so the tree panel sees exactly one entry, and that
            // entry is the path list itself.
            pathTree = new PathTreePanel( panel, Collections.singletonList( selectionPath ), HeapWalkerMessages.getString( "selection.path.label" ) ) {
                @Override
                protected List<? extends DefaultMutableTreeNode> getNodes( Object item ) {
                    // Each item is the selectionPath list passed in above, so the cast just hands
                    // its nodes back.
                    return (List) item;
                }
            };
        }

        String conditionText = describeCondition();
        // The text is empty only for the expression types, which append nothing in
        // describeCondition. In that case no inline label is added and the expression text panel
        // takes its place.
        boolean describeInline = !conditionText.isEmpty();
        // When there is no inline text, the caption is top-aligned with a small top gap so that it
        // lines up with the taller text panel beside it.
        panel.add( new JLabel( HeapWalkerMessages.getString( "filter.condition.label" ) ), "newline" + ( describeInline ? "" : ", ay top, gaptop 3" ) );
        if ( describeInline ) {
            panel.add( new HtmlLabel( conditionText ), "growx" );
        }

        if ( expressionText != null ) {
            // With an inline condition, the text panel goes on a new row and skips the caption
            // column. Without one, it sits next to the caption, top-aligned. Either way it is 800
            // wide.
            panel.add( createTextPanel( expressionText ), ( describeInline ? "newline, skip" : "ay top" ) + ", w 800" );
        }
    }

    /**
     * Returns HTML (it may contain b tags), not plain text. writeText prints the result without
     * escaping.
     */
    private String describeCondition() {
        StringBuilder builder = new StringBuilder();
        FilterType filterType = filter.getType();
        // The expression types fall through to break and leave the builder empty. That empty
        // result is what buildPanel tests.
        switch ( filterType ) {
            case EXPRESSION_LIVE:
            case EXPRESSION_DUMP:
                break;
            // Picks a wording from the range bounds. If from and to are both 5, the result is the
            // "value.is.0" text with 5. If from equals the target's minimum and to is 10, the
            // less-or-equal text with 10 is used instead.
            case PRIMITIVE_VALUE: {
                Object fromValue = filter.getFromValue();
                Object rightValue = filter.getToValue();
                FilterTarget valueTarget = FilterTarget.forValue( fromValue );
                if ( fromValue != null && fromValue.equals( rightValue ) ) {
                    builder.append( HeapWalkerMessages.getString( "value.is.0", fromValue ) );
                }
                else if ( fromValue != null && fromValue.equals( valueTarget.getMinValue() ) ) {
                    builder.append( HeapWalkerMessages.getString( "value.less.or.equal.to.0", rightValue ) );
                }
                else if ( rightValue != null && rightValue.equals( valueTarget.getMaxValue() ) ) {
                    builder.append( HeapWalkerMessages.getString( "value.greater.or.equal.to.0", rightValue ) );
                }
                else {
                    builder.append( HeapWalkerMessages.getString( "value.between.0.and.1", fromValue, rightValue ) );
                }
                break;
            }
            default:
                // Null and non-null reference filters are described only by their type name,
                // converted through EdtRunner.toDisplayText.
                if ( filterType == FilterType.NON_NULL_REFERENCE || filterType == FilterType.NULL_REFERENCE ) {
                    builder.append( EdtRunner.toDisplayText( filterType.toString() ) );
                }
                else if ( filterType == FilterType.INSTANCE_OF ) {
                    builder.append( " " );
                    // For INSTANCE_OF the filter object is expected to be an InstanceOfFilter;
                    // another subclass would fail this cast.
                    FilterResult.InstanceOfFilter instanceOfFilter = (FilterResult.InstanceOfFilter) filter;
                    String className = instanceOfFilter.getClassName();
                    // The derived-classes flag selects a different message key; the class name is
                    // passed as argument 0 either way.
                    if ( instanceOfFilter.isWithDerivedClasses() ) {
                        builder.append( HeapWalkerMessages.getString( "instance.of.0.with.derived.classes", new Object[]{className} ) );
                    }
                    else {
                        builder.append( HeapWalkerMessages.getString( "instance.of.0", new Object[]{className} ) );
                    }
                }
                else {
                    // The remaining types read as "<target> value <type> <value>". An array target
                    // from the request adds the word for "array" after the target.
                    Object fromValue = filter.getFromValue();
                    FilterTarget heapTarget = heapSelection.getTarget();
                    if ( heapTarget != null ) {
                        builder.append( StringUtils.decapitalize( heapTarget.toString() ) );
                        builder.append( " " );
                        builder.append( HeapWalkerMessages.getString( "heapwalker.description.array" ) );
                    }
                    else {
                        // Without a request target, the type is inferred from the filter value
                        // itself.
                        builder.append( StringUtils.decapitalize( FilterTarget.forValue( fromValue ).toString() ) );
                    }
                    builder.append( " " );
                    builder.append( HeapWalkerMessages.getString( "heapwalker.description.value" ) );
                    builder.append( " " );
                    builder.append( filterType );
                    builder.append( " <b>" );
                    // Array values are joined with ";" and non-array values are printed directly.
                    // Both end up bold between the b tags.
                    if ( fromValue.getClass().isArray() ) {
                        builder.append( StringUtils.join( Arrays.asList( (Object[]) fromValue ), ";" ) );
                    }
                    else {
                        builder.append( fromValue );
                    }
                    builder.append( "</b>" );
                }
                break;
        }
        return builder.toString();
    }

    /**
     * Reads pathTree, which only buildPanel sets, so the selection path is exported only if the
     * panel was built first.
     */
    @Override
    protected void writeText( PrintWriter stream, File attachmentDir ) {
        if ( pathTree != null ) {
            pathTree.writeHtml( stream, attachmentDir );
        }


        // Condition text is printed as is because it is already HTML. The user-entered expression,
        // by contrast, is escaped before it goes into the pre block.
        stream.print( "<table border=\"0\" cellpadding=\"0\">\n" );
        stream.print( "<tr><td valign=\"top\">" );
        stream.print( "Filter condition:&nbsp;" );
        stream.print( "</td><td>" );
        String conditionText = describeCondition();
        stream.print( conditionText );
        if ( expressionText != null ) {
            stream.print( "<br/><br/><pre>" );
            stream.print( HtmlWriter.escape( expressionText ) );
            stream.print( "</pre>" );
        }
        stream.print( "</td></tr></table>" );
    }


    @Override
    protected void writeChildren( Element element ) {
        super.writeChildren( element );
        // The selectionPath element is added even when the path is null.
        Element selectionPathElement = new Element( "selectionPath" );
        writeNodes( selectionPath, selectionPathElement );
        element.addContent( selectionPathElement );

        Element filterConditionElement = new Element( "filterCondition" );
        FilterType filterType = filter.getType();
        filterConditionElement.setAttribute( "filterType", filterType.toString() );
        // Each filter type stores different data: expression text, a from/to range, a null/nonNull
        // marker, or a single value or an array list.
        switch ( filterType ) {
            case EXPRESSION_LIVE:
            case EXPRESSION_DUMP:
                // Expression filters keep their source as element text, not as an attribute, so
                // multi-line expressions are preserved.
                filterConditionElement.setText( expressionText );
                break;
            case PRIMITIVE_VALUE:
                filterConditionElement.setAttribute( "fromValue", filter.getFromValue().toString() );
                filterConditionElement.setAttribute( "toValue", filter.getToValue().toString() );
                break;
            case NULL_REFERENCE:
                // Both reference types reuse the referenceContent attribute, told apart by the
                // value "null" or "nonNull".
                filterConditionElement.setAttribute( "referenceContent", "null" );
                break;
            case NON_NULL_REFERENCE:
                filterConditionElement.setAttribute( "referenceContent", "nonNull" );
                break;
            default:
                Object fromValue = filter.getFromValue();
                // Array values use the same ";" join as describeCondition, so the export and the
                // panel show the same list.
                if ( fromValue.getClass().isArray() ) {
                    filterConditionElement.setAttribute( "arrayValues", StringUtils.join( Arrays.asList( (Object[]) fromValue ), ";" ) );
                }
                else {
                    filterConditionElement.setAttribute( "value", fromValue.toString() );
                }
                break;
        }

        element.addContent( filterConditionElement );
    }


    /**
     * The name "filter" is what this node reports to the base class as its type.
     */
    @Override
    protected String getTypeName() {
        return "filter";
    }
}
