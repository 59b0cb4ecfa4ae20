/*
 * Describes a filter step on a heap selection: a selection path, a filter condition and an
 * optional script expression. fillPanel builds a path view plus a condition label, and
 * writeDetails reuses that view, so the panel must be filled first. describeCondition turns the
 * condition into bold HTML text for both the panel and the HTML export. addDetailsXml writes the
 * path and an attribute form of the condition chosen by filter type.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.image.ExportUtils;
import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.analysis.request.params.FilterCondition;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heap.selection.view.references.filter.FilterSelection;
import com.zendeno.frontend.heap.selection.view.references.filter.PrimitiveValueType;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public class FilterDescription extends SelectionStep {
    /**
     * Read only for its array type, which the default case uses to name the value type.
     */
    private FilterSelection selection2;
    /**
     * Passed to the view as a single entry, so exactly one path is shown.
     */
    private List<AttributeProvider> selectionPaths;
    private FilterCondition condition;
    /**
     * May be null; when set it is shown preformatted in the panel and the HTML, and it becomes the
     * condition text in XML for the expression type.
     */
    private String expression;
    /**
     * Created in fillPanel and read by writeDetails.
     */
    private PathSelector selectionView;

    public FilterDescription(DescriptionContext ctx, FilterSelection selection2, List<AttributeProvider> selectionPaths, FilterCondition condition) {
        // Leaves the expression null, so no script text is shown.
        this(ctx, selection2, selectionPaths, condition, null);
    }

    public FilterDescription(DescriptionContext ctx, FilterSelection selection2, List<AttributeProvider> selectionPaths, FilterCondition condition, String expression) {
        super(ctx);
        this.selection2 = selection2;
        this.selectionPaths = selectionPaths;
        this.condition = condition;
        this.expression = expression;
    }

    @Override
    protected String getStepName() {
        return HeapWalkerMessages.getString("filter.selection.label");
    }

    @Override
    protected void fillPanel(JPanel panel) {
        // The selection paths list is wrapped so the view gets one item whose elements are the
        // path nodes.
        selectionView = new PathSelector(panel, Collections.singletonList(selectionPaths),
                HeapWalkerMessages.getString("selection.path.label")) {
            @Override
            protected List<? extends DefaultMutableTreeNode> toPathNodes(Object selection) {
                // The only item is the selectionPaths list itself, so this cast matches it.
                return (List<? extends DefaultMutableTreeNode>) selection;
            }
        };
        panel.add(new JLabel(HeapWalkerMessages.getString("filter.condition.label")), "newline");
        panel.add(new HtmlLabel(describeCondition()), "growx");
        // Skips the first column so the expression lines up under the condition text.
        if (expression != null) panel.add(createPreformattedPane(expression), "newline, skip, growx");
    }

    /**
     * Builds bold HTML text for the condition; both the panel label and writeDetails call it, so
     * both show the same wording.
     */
    private String describeCondition() {
        StringBuilder sb = new StringBuilder();
        FilterType filterType = condition.getFilterType();
        switch (filterType) {
            case PRIMITIVE_VALUE:
                Object from = condition.getValue();
                Object to = condition.getUpperValue();
                PrimitiveValueType range = PrimitiveValueType.forValue(from);
                // a bound equal to the type's minimum or maximum leaves that side of the range open
                if (from != null && from.equals(to)) {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("value.is.0", from));
                } else if (from != null && from.equals(range.getMinValue())) {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("value.less.or.equal.to.0", to));
                } else if (to != null && to.equals(range.getMaxValue())) {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("value.greater.or.equal.to.0", from));
                } else {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("value.between.0.and.1", from, to));
                }
                break;
            case EXPRESSION:
                sb.append(SwingLafUtils.toBoldHtml(HeapWalkerMessages.getString("script.expression.label")));
                break;
            case NULL_REFERENCE:
            case NON_NULL_REFERENCE:
                sb.append(SwingLafUtils.toBoldHtml(filterType.toString()));
                break;
            case INSTANCE_OF:
                // The leading space separates this text from whatever precedes it in the label.
                sb.append(" ");
                FilterCondition.InstanceOfCondition instanceOFCondition = (FilterCondition.InstanceOfCondition) condition;
                String fqcn = instanceOFCondition.getClassName();
                if (instanceOFCondition.isIncludingDerivedClasses()) {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("instance.of.0.with.derived.classes", new Object[]{fqcn}));
                } else {
                    sb.append(HeapWalkerMessages.getBoldArgumentsHtml("instance.of.0", new Object[]{fqcn}));
                }
                break;
            default:
                Object value = condition.getValue();
                // For array selections the type comes from the selection; otherwise it is taken
                // from the value itself.
                PrimitiveValueType range0 = selection2.getArrayType();
                if (range0 != null) {
                    sb.append(ListUtil.toDisplayName(range0.toString()));
                    sb.append(" ");
                    sb.append(HeapWalkerMessages.getString("heapwalker.description.array"));
                } else {
                    sb.append(ListUtil.toDisplayName(PrimitiveValueType.forValue(value).toString()));
                }
                sb.append(" ");
                sb.append(HeapWalkerMessages.getString("heapwalker.description.value"));
                sb.append(" ");
                sb.append(filterType);
                sb.append(" <b>");
                // Array values are joined with ";", so an array holding 1 and 2 prints as 1;2.
                if (value.getClass().isArray()) {
                    sb.append(ListUtil.join(Arrays.asList((Object[]) value), ";"));
                } else {
                    sb.append(value);
                }
                sb.append("</b>");
                break;
        }
        return sb.toString();
    }

    @Override
    protected void writeDetails(PrintWriter writer, File destDir) {
        // The path view comes first, then a two-column table holding the condition and, if
        // present, the escaped expression.
        selectionView.writePaths(writer, destDir);
        writer.print("<table border=\"0\" cellpadding=\"0\">\n");
        writer.print("<tr><td valign=\"top\">");
        writer.print("Filter condition:&nbsp;");
        writer.print("</td><td>");
        writer.print(describeCondition());
        if (expression != null) {
            writer.print("<br/><br/><pre>");
            writer.print(ExportUtils.escapeHtml(expression));
            writer.print("</pre>");
        }
        writer.print("</td></tr></table>");
    }

    @Override
    protected void addDetailsXml(Element parent) {
        super.addDetailsXml(parent);
        Element selectionPathElement = new Element("selectionPath");
        // The superclass helper adds the path nodes as children of this element.
        addAllChildren(selectionPaths, selectionPathElement);
        parent.addContent(selectionPathElement);
        Element conditionElement = new Element("filterCondition");
        FilterType filterType = condition.getFilterType();
        conditionElement.setAttribute("filterType", filterType.toString());
        switch (filterType) {
            case PRIMITIVE_VALUE:
                // Range bounds are stored as their string forms, the lower value as fromValue and
                // the upper as toValue.
                conditionElement.setAttribute("fromValue", condition.getValue().toString());
                conditionElement.setAttribute("toValue", condition.getUpperValue().toString());
                break;
            case EXPRESSION:
                // The script goes in as element text; for the expression type this relies on the
                // expression having been given.
                conditionElement.setText(expression);
                break;
            case NULL_REFERENCE:
                // The two reference types differ only in this attribute's value.
                conditionElement.setAttribute("referenceContent", "null");
                break;
            case NON_NULL_REFERENCE:
                conditionElement.setAttribute("referenceContent", "nonNull");
                break;
            // Instance-of and other types land here, storing the value, with arrays joined by ";"
            // as in describeCondition.
            default:
                Object value = condition.getValue();
                if (value.getClass().isArray()) {
                    String values = ListUtil.join(Arrays.asList((Object[]) value), ";");
                    conditionElement.setAttribute("arrayValues", values);
                } else {
                    conditionElement.setAttribute("value", value.toString());
                }
        }
        parent.addContent(conditionElement);
    }

    @Override
    protected String getXmlName() {
        return "filter";
    }
}
