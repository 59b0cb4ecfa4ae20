/*
 * Records one filter step in a heap walker selection: a selection path through a FilterContext, an
 * EvaluationRequest condition and an optional script expression. buildContent shows the path in a
 * SelectionPanel and the condition as a label, writeDetailHtml prints the same for HTML export,
 * and addXmlChildren writes both as XML elements. describeCondition turns the request into HTML
 * text for both the panel and the export, switching on the condition's value kind. writeDetailHtml
 * uses the SelectionPanel that buildContent creates, so buildContent has to run first.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.platform.StringUtils;
import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.heapwalker.AbstractTreeSelector;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.filters2.FilterContext;
import com.zendeno.frontend.filters2.ValueType;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public class FilterSelectionReport extends SelectionStep {

    /**
     * Supplies the array element type used when describing a value condition; only
     * describeCondition reads it.
     */
    private FilterContext selectionTree;
    /**
     * The selection path values, wrapped as a one-element list for the panel and written item by
     * item to XML.
     */
    private List selectionValues;
    private EvaluationRequest filterCondition;
    /**
     * Null when the four-argument constructor is used; then no expression is shown or printed.
     */
    private String expression;
    /**
     * Created in buildContent and needed later by writeDetailHtml.
     */
    private AbstractTreeSelector selectionPanel;

    public FilterSelectionReport(HeapWalkerView walker,
                                 FilterContext selectionTree, List selectionValues,
                                 EvaluationRequest filterCondition) {
        // Delegates with a null expression.
        this(walker, selectionTree, selectionValues, filterCondition, null);
    }

    public FilterSelectionReport(HeapWalkerView walker,
                                 FilterContext selectionTree, List selectionValues,
                                 EvaluationRequest filterCondition, String expression) {
        super(walker);
        this.selectionTree = selectionTree;
        this.selectionValues = selectionValues;
        this.filterCondition = filterCondition;
        this.expression = expression;
    }

    @Override
    protected String getTitle() {
        return "Filter selection";
    }

    @Override
    protected void buildContent(JPanel detailsPanel) {
        // The values list is wrapped in a singleton list, and SelectionPanel.getNodes casts each
        // element back to a List.
        selectionPanel = new SelectionPanel(this, detailsPanel,
                Collections.singletonList(selectionValues),
                "Selection path");
        detailsPanel.add(new JLabel("Filter condition:"), "newline");
        detailsPanel.add(new DetailLabel(describeCondition()), "growx");

        // The expression pane goes on a new row and skips one cell, so it lines up under the
        // condition text rather than the caption.
        if (expression != null) {
            detailsPanel.add(createHtmlPane(expression), "newline, skip, growx");
        }
    }

    private String describeCondition() {
        // Builds HTML with <b> tags; the same text feeds the DetailLabel and the HTML export.
        StringBuilder buffer = new StringBuilder();
        StringMatchType type = filterCondition.getValueKind();
        switch (type) {
            // Both reference kinds print just the kind's name in bold.
            case NON_NULL_REFERENCE:
            case NULL_REFERENCE:
                buffer.append("<b>");
                buffer.append(type);
                buffer.append("</b>");
                break;
            case EXPRESSION:
                // The expression text is not part of this string; it is shown separately by the
                // callers.
                buffer.append("<b>Script expression:</b>");
                break;
            case PRIMITIVE_VALUE:
                // A primitive condition is a range from getValue to getOtherValue. For example, 5
                // to 5 gives "Value is 5", the type's minimum to 10 gives "Value less than or
                // equal to 10", 3 to the type's maximum gives "Value greater than or equal to 3",
                // and 3 to 10 gives "Value between 3 and 10".
                Object fromValue = filterCondition.getValue();
                Object toValue = filterCondition.getOtherValue();
                // The value type comes from the lower bound, and its minimum and maximum values
                // mark an open end of the range.
                ValueType valueType = ValueType.fromValue(fromValue);
                if (fromValue.equals(toValue)) {
                    buffer.append("Value is <b>");
                    buffer.append(fromValue);
                    buffer.append("</b>");
                } else if (fromValue != null && fromValue.equals(valueType.getMinValue())) {
                    buffer.append("Value less than or equal to <b>");
                    buffer.append(toValue);
                    buffer.append("</b>");
                } else if (toValue != null && toValue.equals(valueType.getMaxValue())) {
                    buffer.append("Value greater than or equal to <b>");
                    buffer.append(fromValue);
                    buffer.append("</b>");
                } else {
                    buffer.append("Value between <b>");
                    buffer.append(fromValue);
                    buffer.append("</b> and ");
                    buffer.append("<b>");
                    buffer.append(toValue);
                    buffer.append("</b>");
                }
                break;
            default:
                // Other kinds start with a capitalized type name: the array element type when the
                // filter context has one, otherwise the type derived from the value. Then come "
                // value ", the match type and the value in bold.
                Object value = filterCondition.getValue();
                ValueType arrayElementType = selectionTree.getArrayElementKind();
                if (arrayElementType != null) {
                    buffer.append(StringUtils.capitalize(arrayElementType.toString()));
                    buffer.append(" array");
                } else {
                    buffer.append(StringUtils.capitalize(ValueType.fromValue(value).toString()));
                }
                buffer.append(" value ");
                buffer.append(type);
                buffer.append(" <b>");
                // Array values are joined with ";" so that several elements show as one string;
                // the cast requires an object array.
                if (value.getClass().isArray())
                    buffer.append(StringUtils.join(Arrays.asList((Object[]) (Object[]) value), ";"));
                else
                    buffer.append(value);
                buffer.append("</b>");
        }
        return buffer.toString();
    }

    @Override
    protected void writeDetailHtml(PrintWriter out, File imagePath) {
        // Relies on selectionPanel having been created by buildContent.
        selectionPanel.writeHtml(out, imagePath);
        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        out.print("<tr><td valign=\"top\">");
        out.print("Filter condition:&nbsp;");
        out.print("</td><td>");
        out.print(describeCondition());
        if (expression != null) {
            out.print("<br /><br /><pre>");
            // The expression is escaped, while the condition text is printed as it is because it
            // carries bold markup.
            out.print(HtmlUtils.escapeHtml(expression));
            out.print("</pre>");
        }
        out.print("</td></tr></table>");
    }

    @Override
    protected void addXmlChildren(Element result) {
        super.addXmlChildren(result);
        // The path values go under a "selectionPath" element through addXmlList.
        Element e = new Element("selectionPath");
        addXmlList(selectionValues, e);
        result.addContent(e);
        e = new Element("filterCondition");
        StringMatchType filterType = filterCondition.getValueKind();
        e.setAttribute("filterType", filterType.toString());
        // Each kind stores its data differently: expressions as element text, reference kinds as a
        // referenceContent attribute, ranges as fromValue and toValue attributes, and other values
        // as "value" or, for arrays, as ";"-joined "arrayValues".
        switch (filterType) {
            case EXPRESSION:
                e.setText(expression);
                break;
            case NON_NULL_REFERENCE:
                e.setAttribute("referenceContent", "nonNull");
                break;
            case NULL_REFERENCE:
                e.setAttribute("referenceContent", "null");
                break;
            case PRIMITIVE_VALUE:
                e.setAttribute("fromValue", filterCondition.getValue().toString());
                e.setAttribute("toValue", filterCondition.getOtherValue().toString());
                break;
            default:
                Object value = filterCondition.getValue();
                if (value.getClass().isArray())
                    e.setAttribute("arrayValues", StringUtils.join(Arrays.asList((Object[]) (Object[]) value),
                            ";"));
                else
                    e.setAttribute("value", value.toString());
        }
        result.addContent(e);
    }

    @Override
    protected String getXmlName() {
        return "filter";
    }
}
