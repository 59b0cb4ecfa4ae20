/*
 * Selection step for a filter applied to heap objects. It holds the path of tree nodes that was
 * selected, the filter condition and, for script conditions, the expression text. buildCondition
 * turns the condition into a short HTML phrase that both the panel and the HTML details use, and
 * addChildren exports the path and the condition as XML. writeDetails reads the tree that
 * addControls creates, so addControls must run first.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.comm.types.ConditionType;
import com.zendeno.core.comm.types.condition.FilterCondition;
import com.zendeno.frontend.E.A.treeview.XmlNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.condition.ValueType;
import com.sylanex.base.html.HtmlEscaper;
import com.sylanex.base.text.TextUtil;
import com.welneria.framework.gui.HtmlPane;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

public class FilterSelectionNode extends SelectionStep {

    // instance fields ---------------------------------------------------------

    /**
     * The filter describer.
     */
    private FilterDescriber    describer;

    /**
     * The selection path.
     */
    private List<XmlNode>      selectionPath;

    /**
     * The filter condition as used in the query.
     */
    private FilterCondition    condition;

    /**
     * The script expression, if the condition happens to be an expression.
     */
    private String             expression;

    /**
     * Created in addControls and null until then.
     */
    private TreeListStep       selectionTree;

    // constructors ------------------------------------------------------------

    public FilterSelectionNode(HeapWalkerView host, FilterDescriber describer,
                               List<XmlNode> selectionPath, FilterCondition condition) {
        // A null expression means the condition is not a script, so no preview pane and no pre
        // block are produced.
        this(host, describer, selectionPath, condition, null);
    }

    /**
     * Constructor for an expression condition.
     */
    public FilterSelectionNode(HeapWalkerView host, FilterDescriber describer,
                               List<XmlNode> selectionPath,
                               FilterCondition condition, String expression) {
        super(host);
        this.describer = describer;
        this.selectionPath = selectionPath;
        this.condition = condition;
        this.expression = expression;
    }

    // protected methods -------------------------------------------------------

    @Override
    protected String getDescription() {
        return "Filter selection";
    }

    @Override
    protected void addControls(JPanel host) {
        // The path is wrapped in a one-element list, so the tree shows this single path; getNodes
        // casts each entry back to the node list it came from.
        selectionTree = new TreeListStep(host, Collections.singletonList(selectionPath), "Selection path") {
            @Override
            @SuppressWarnings("unchecked")
            protected List<? extends DefaultMutableTreeNode> getNodes(Object selection) {
                return (List<? extends DefaultMutableTreeNode>)selection;
            }
        };
        host.add(new JLabel("Filter condition:"), "newline");
        // The HTML condition phrase goes next to its caption and stretches across the row.
        host.add(new HtmlPane(buildCondition()), "growx");
        if (expression != null) {
            // The script preview goes on a new row, one cell over, so it lines up under the
            // condition.
            host.add(createPreviewPane(expression), "newline, skip, growx");
        }
    }

    /**
     * Builds an HTML fragment with the key values in bold, using different wording for each
     * condition type.
     */
    private String buildCondition() {
        StringBuilder builder = new StringBuilder();
        ConditionType type = condition.getType();
        switch(type) {
            case PRIMITIVE_VALUE:
                Object from = condition.getFromValue();
                Object to = condition.getToValue();
                // The value type marks open ends: a from value equal to its minimum means there is
                // no lower bound, and a to value equal to its maximum means there is no upper
                // bound.
                ValueType valueType = ValueType.typeOf(from);
                // Equal bounds mean a single value; for example, from 5 to 5 gives "Value is
                // <b>5</b>".
                if(from.equals(to)) {
                    builder.append("Value is <b>");
                    builder.append(from);
                    builder.append("</b>");
                }
                else if(from != null && from.equals(valueType.getMinValue())) {
                    builder.append("Value less than or equal to <b>");
                    builder.append(to);
                    builder.append("</b>");
                }
                else if(to != null && to.equals(valueType.getMaxValue())) {
                    builder.append("Value greater than or equal to <b>");
                    builder.append(from);
                    builder.append("</b>");
                }
                else {
                    builder.append("Value between <b>");
                    builder.append(from);
                    builder.append("</b> and ");
                    builder.append("<b>");
                    builder.append(to);
                    builder.append("</b>");
                }
                break;
            case EXPRESSION:
                // Only a caption is produced here; the expression itself appears as a preview pane
                // in the panel and as a pre block in the details.
                builder.append("<b>Script expression:</b>");
                break;
            case NON_NULL_REFERENCE:
            case NULL_REFERENCE:
                builder.append("<b>");
                // The enum constant's string form names the reference condition.
                builder.append(type);
                builder.append("</b>");
                break;
            default:
                // The remaining types compare against one value or, for array conditions, against
                // an array of values.
                Object filterValue = condition.getFromValue();
                // When the describer reports an array element type, the type is shown as that
                // element type followed by "array"; otherwise the type is inferred from the filter
                // value.
                valueType = describer.getArrayElementType();
                if (valueType != null) {
                    builder.append(TextUtil.displayName(valueType.toString()));
                    builder.append(" array");
                }
                else {
                    builder.append(TextUtil.displayName(ValueType.typeOf(filterValue).toString()));
                }
                builder.append(" value ");
                builder.append(type);
                builder.append(" <b>");
                if (filterValue.getClass().isArray()) {
                    // The cast requires an Object array; for example, {"a","b"} gives "a;b".
                    builder.append(TextUtil.join(Arrays.asList((Object[])filterValue), ";"));
                }
                else {
                    builder.append(filterValue);
                }
                builder.append("</b>");
        }
        return builder.toString();
    }

    @Override
    protected void writeDetails(PrintWriter out, File zipRoot) {
        // selectionTree comes from addControls.
        selectionTree.writeTable(out, zipRoot);
        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        out.print("<tr><td valign=\"top\">");
        out.print("Filter condition:&nbsp;");
        out.print("</td><td>");
        out.print(buildCondition());
        if (expression != null) {
            out.print("<br /><br /><pre>");
            // Escaped so that characters such as < in the script appear as text inside the pre
            // block.
            out.print(HtmlEscaper.escape(expression));
            out.print("</pre>");
        }
        out.print("</td></tr></table>");
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    protected void addChildren(Element parent) {
        super.addChildren(parent);
        Element selectionPathElement = new Element("selectionPath");
        addSteps(selectionPath, selectionPathElement);
        parent.addContent(selectionPathElement);
        Element conditionElement = new Element("filterCondition");
        ConditionType type = condition.getType();
        // The filter type is recorded in every case, so a reader can tell which of the attributes
        // below to expect.
        conditionElement.setAttribute("filterType", type.toString());
        switch(type) {
            case PRIMITIVE_VALUE:
                // Both bounds are exported as plain strings, including a type's minimum or maximum
                // when it serves as an open end.
                conditionElement.setAttribute("fromValue", condition.getFromValue().toString());
                conditionElement.setAttribute("toValue", condition.getToValue().toString());
                break;
            case EXPRESSION:
                // A script is stored as the element's text rather than as an attribute.
                conditionElement.setText(expression);
                break;
            case NULL_REFERENCE:
                conditionElement.setAttribute("referenceContent", "null");
                break;
            case NON_NULL_REFERENCE:
                conditionElement.setAttribute("referenceContent", "nonNull");
                break;
            default:
                Object value = condition.getFromValue();
                // Array values use the same semicolon-joined form as the display, under the
                // attribute name "arrayValues" instead of "value".
                if (value.getClass().isArray()) {
                    conditionElement.setAttribute("arrayValues", TextUtil.join(Arrays.asList((Object[])value), ";"));
                }
                else {
                    conditionElement.setAttribute("value", value.toString());
                }
                break;
        }
        parent.addContent(conditionElement);
    }

    @Override
    protected String getElementName() {
        return "filter";
    }

}
