/*
 * Shows and saves a heap-walker filter step: a selection path of FilterNodes, a condition taken
 * from an EvaluationRequest, and an optional script expression. buildConditionText turns the
 * request into HTML, which is used both in the Swing panel and in the HTML export, so both show
 * the same wording. buildControls creates selectionSection, which writeDetails later uses, so the
 * controls must be built before export. addChildElements writes the path and condition to XML
 * directly from the request and does not depend on the Swing state.
 */
package com.zendeno.frontend.views.details;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.recording.FilterType;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.filter.value.ValueType;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public class FilterSelectionView extends SelectionStep {
    /**
     * When getArrayType returns non-null, the default-case text names an array of that type
     * instead of the value's own type.
     */
    private FilterDescriber arrayType;
    private List<FilterNode> selectionItems;
    private EvaluationRequest filter2;
    /**
     * Null when the four-argument constructor is used. In that case no preview pane is added and
     * the HTML export has no pre block.
     */
    private String filterExpression;
    private TreeItemSelector selectionSection;

    public FilterSelectionView(HeapWalkerView mainView, FilterDescriber arrayType, List<FilterNode> selectionItems, EvaluationRequest filter) {
        this(mainView, arrayType, selectionItems, filter, null);
    }

    public FilterSelectionView(HeapWalkerView mainView, FilterDescriber arrayType, List<FilterNode> selectionItems, EvaluationRequest filter, String filterExpression) {
        super(mainView);
        this.arrayType = arrayType;
        this.selectionItems = selectionItems;
        this.filter2 = filter;
        this.filterExpression = filterExpression;
    }

    @Override
    protected String getTitle() {
        return "Filter selection";
    }

    @Override
    protected void buildControls(JPanel panel) {
        // The whole path list is wrapped as a single item, and getChildNodes casts that item back
        // to the list so it expands into the FilterNodes.
        selectionSection = new TreeItemSelector(panel, Collections.singletonList(selectionItems), "Selection path") {
            @Override
            protected List<? extends DefaultMutableTreeNode> getChildNodes(Object treeNode) {
                return (List<? extends DefaultMutableTreeNode>) treeNode;
            }
        };

        panel.add(new JLabel("Filter condition:"), "newline");
        panel.add(new HtmlTextPane(buildConditionText()), "growx");

        // The preview is added only when an expression was supplied.
        if (filterExpression != null) {
            panel.add(createPreviewPane(filterExpression), "newline, skip, growx");
        }
    }

    private String buildConditionText() {
        StringBuilder sb = new StringBuilder();
        FilterType mode = filter2.getMode();
        switch (mode) {
        case PRIMITIVE_VALUE: {
            Object fromValue = filter2.getValueA();
            Object toValue = filter2.getValueB();

            // The type of the lower bound supplies the minimum and maximum used to recognise
            // open-ended ranges.
            ValueType fre = ValueType.fromValue(fromValue);
            // Branch order matters. from equal to to gives "Value is"; for example, 5 and 5 gives
            // "Value is <b>5</b>". Next, from at the type minimum gives "less than or equal to
            // <to>", so a range spanning minimum to maximum reads that way too. Next, to at the
            // maximum gives "greater than or equal to <from>". Anything else is "between".
            if (fromValue != null && fromValue.equals(toValue)) {
                sb.append("Value is <b>");
                sb.append(fromValue);
                sb.append("</b>");
            } else if (fromValue != null && fromValue.equals(fre.getMinValue())) {
                sb.append("Value less than or equal to <b>");
                sb.append(toValue);
                sb.append("</b>");
            } else if (toValue != null && toValue.equals(fre.getMaxValue())) {
                sb.append("Value greater than or equal to <b>");
                sb.append(fromValue);
                sb.append("</b>");
            } else {
                sb.append("Value between <b>");
                sb.append(fromValue);
                sb.append("</b> and ");
                sb.append("<b>");
                sb.append(toValue);
                sb.append("</b>");
            }
            break;
        }
        case EXPRESSION: {
            // Only a heading; the expression text itself is shown by the preview pane or the pre
            // block in the export.
            sb.append("<b>Script expression:</b>");
            break;
        }
        case NON_NULL_REFERENCE:
        case NULL_REFERENCE: {
            sb.append("<b>");
            // The enum constant is printed through its toString.
            sb.append(mode);
            sb.append("</b>");
            break;
        }
        case INSTANCE_OF: {
            sb.append(" instance of ");
            // INSTANCE_OF requests must be InstanceQueryRequest instances, or this cast throws
            // ClassCastException.
            EvaluationRequest.InstanceQueryRequest query = (EvaluationRequest.InstanceQueryRequest)filter2;
            sb.append("<b>").append(query.getExpression()).append("</b>");
            if (query.isStrict()) {
                sb.append(", including derived classes");
            }
            break;
        }
        default: {
            // The type name comes from arrayType when it has one, and otherwise from the value.
            // Mode and value follow; array values are joined with ";", so {"a", "b"} prints as
            // a;b.
            Object value = filter2.getValueA();
            ValueType valueType = arrayType.getArrayType();
            if (valueType != null) {
                sb.append(StringUtils.formatTypeName(valueType.toString()));
                sb.append(" array");
            } else {
                sb.append(StringUtils.formatTypeName(ValueType.fromValue(value).toString()));
            }

            sb.append(" value ");
            sb.append(mode);
            sb.append(" <b>");
            if (value.getClass().isArray()) {
                sb.append(StringUtils.join(Arrays.asList((Object[])value), ";"));
            } else {
                sb.append(value);
            }
            sb.append("</b>");
        }
        }
        return sb.toString();
    }

    @Override
    protected void writeDetails(PrintWriter out, File outputDirectory) {
        // selectionSection is assigned in buildControls.
        selectionSection.writeHtml(out, outputDirectory);

        // ---------------- filter condition -----------------
        out.print("<table border=\"0\" cellpadding=\"0\">\n");
        // A one-row table with the label cell on the left and the condition cell on the right.
        out.print("<tr><td valign=\"top\">");
        out.print("Filter condition:&nbsp;");
        out.print("</td><td>");
        out.print(buildConditionText());
        if (filterExpression != null) {
            out.print("<br /><br /><pre>");
            // Escaped so characters such as < in the script show up literally inside the pre
            // block.
            out.print(HtmlExport.escapeHtml(filterExpression));
            out.print("</pre>");
        }
        out.print("</td></tr></table>");
    }

    @Override
    protected void addChildElements(Element element) {
        super.addChildElements(element);
        Element selectionPathElement = new Element("selectionPath");
        addNodeElements(selectionItems, selectionPathElement);
        element.addContent(selectionPathElement);

        Element filterConditionElement = new Element("filterCondition");
        FilterType filterMode = filter2.getMode();
        // The filter type is always written; the attributes that follow depend on the mode.
        filterConditionElement.setAttribute("filterType", filterMode.toString());
        switch (filterMode) {
        case PRIMITIVE_VALUE: {
            // Both bounds are written through toString.
            filterConditionElement.setAttribute("fromValue", filter2.getValueA().toString());
            filterConditionElement.setAttribute("toValue", filter2.getValueB().toString());
            break;
        }
        case EXPRESSION: {
            // The script text becomes the element's text content rather than an attribute.
            filterConditionElement.setText(filterExpression);
            break;
        }
        case NULL_REFERENCE: {
            filterConditionElement.setAttribute("referenceContent", "null");
            break;
        }
        case NON_NULL_REFERENCE: {
            filterConditionElement.setAttribute("referenceContent", "nonNull");
            break;
        }
        default: {
            // INSTANCE_OF has no case of its own here, so it also lands in this branch and writes
            // getValueA. Arrays are joined with ";", as in the condition text.
            Object value = filter2.getValueA();
            if (value.getClass().isArray()) {
                filterConditionElement.setAttribute("arrayValues",
                                                    StringUtils.join(Arrays.asList((Object[]) value), ";"));
            } else {
                filterConditionElement.setAttribute("value", value.toString());
            }
        }
        }
        element.addContent(filterConditionElement);
    }

    @Override
    protected String getElementName() {
        return "filter";
    }
}
