/*
 * A heap walker filter selection, made of a path of selection nodes plus a FilterCondition and an
 * optional script. It is shown as a node tree with a condition description. describeCondition
 * produces the same HTML text for the Swing label and the HTML export. createPanel must run before
 * writeContent because it creates selectionPanel. The XML gives the path nodes and a
 * filterCondition element whose attributes depend on the condition type.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.html.HtmlExport;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.config.heapwalker.ConditionType;
import com.zendeno.core.config.heapwalker.selection.FilterCondition;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.legend.PropertyHolder;
import com.zendeno.frontend.views.heapwalker.AbstractSelection;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.model.references.selection.SelectionGroup;
import com.zendeno.frontend.views.heapwalker.model.references.selection.ValueDescriptor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom2.Element;

public class FilterSelection extends AbstractSelection
{
    /**
     * Used only when describing array conditions; its array component type overrides the value's
     * own type.
     */
    private SelectionGroup selectionGroup;
    /**
     * Nodes of the selection path; shown in the tree panel and written under selectionPath.
     */
    private List<PropertyHolder> selectionList;
    private FilterCondition filterCondition;
    /**
     * Null when there is no script; then no script component, no pre block and no element text are
     * produced.
     */
    private String scriptText;
    /**
     * Created in createPanel and read in writeContent.
     */
    private TreePanel selectionPanel;



    public FilterSelection (final HeapWalkerView heapWalkerView,
            final SelectionGroup selectionGroup,
            final List<PropertyHolder> selectionList, final FilterCondition filterCondition)
    {
        // Convenience constructor for conditions without a script text.
        this(heapWalkerView, selectionGroup, selectionList, filterCondition, null);
    }



    public FilterSelection (final HeapWalkerView heapWalkerView,
            final SelectionGroup selectionGroup,
            final List<PropertyHolder> selectionList, final FilterCondition filterCondition,
            final String scriptText)
    {
        super(heapWalkerView);

        this.selectionGroup = selectionGroup;
        this.selectionList = selectionList;
        this.filterCondition = filterCondition;
        this.scriptText = scriptText;
    }



    @Override
    protected String getTitle ()
    {
        return FrontendMessages.getMessage("filter.selection.label");
    }



    @Override
    protected void createPanel (final JPanel panel)
    {
        // The panel gets a one-element list whose only entry is the whole node list, and getNodes
        // casts it back. The result is a single tree for the path.
        selectionPanel = new TreePanel(panel, Collections.singletonList(selectionList),
                FrontendMessages.getMessage("selection.path.label"))
        {
            @Override
            protected List<? extends DefaultMutableTreeNode> getNodes (final Object userObject)
            {
                return (List<? extends DefaultMutableTreeNode>) userObject;
            }
        };

        // The constraint strings are layout hints for the panel's layout manager; the condition
        // label starts a new row.
        JLabel conditionLabel = new JLabel(FrontendMessages.getMessage("filter.condition.label"));
        panel.add(conditionLabel, "newline");

        // The description sits next to the label and grows horizontally.
        panel.add(new HtmlLabel(describeCondition()), "growx");

        // The script goes on its own row, skipping the label column, so it lines up under the
        // description.
        if (scriptText != null)
        {
            panel.add(createTextComponent(scriptText), "newline, skip, growx");
        }
    }



    /**
     * Builds HTML text for the condition, with the key values in bold. It is shared by the Swing
     * label and the HTML export.
     */
    private String describeCondition ()
    {
        StringBuilder builder = new StringBuilder();
        ConditionType filterType = filterCondition.getConditionType();
        switch (filterType)
        {
            case PRIMITIVE_VALUE:
                Object fromValue = filterCondition.getValue();
                Object toValue = filterCondition.getToValue();
                ValueDescriptor valueDescriptor = ValueDescriptor.forValue(fromValue);
                // The checks run in order. For example, from 5 and to 5 gives "value is 5", even
                // if 5 is also the type's minimum.
                if (fromValue != null && fromValue.equals(toValue))
                {
                    builder.append(FrontendMessages.getBoldArgumentsHtml("value.is.0", fromValue));
                }
                else if (fromValue != null && fromValue.equals(valueDescriptor.getMinValue()))
                {
                    // The lower bound equals the type's minimum, so only the upper bound limits
                    // the range.
                    builder.append(FrontendMessages.getBoldArgumentsHtml("value.less.or.equal.to.0", toValue));
                }
                else if (toValue != null && toValue.equals(valueDescriptor.getMaxValue()))
                {
                    // the upper bound is the type maximum, so the lower bound is the real limit
                    builder.append(FrontendMessages.getBoldArgumentsHtml("value.greater.or.equal.to.0", fromValue));
                }
                else
                {
                    // For example, from 3 and to 9, with neither at a type limit, reads as
                    // "between 3 and 9".
                    builder.append(FrontendMessages.getBoldArgumentsHtml("value.between.0.and.1", fromValue, toValue));
                }
                break;
            case EXPRESSION:
                // A script condition gets only a bold label; the script itself is shown
                // separately.
                builder.append(SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("script.expression.label")));
                break;
            case NULL_REFERENCE: case NON_NULL_REFERENCE:
                // The enum constant's toString text is shown, in bold, as the description.
                builder.append(SwingLafUtils.toBoldHtml(filterType.toString()));
                break;
            case INSTANCE_OF:
                // A leading space precedes this description, unlike the other branches.
                builder.append(" ");
                // The INSTANCE_OF branch assumes the condition object is an InstanceOfCondition;
                // any other type throws ClassCastException.
                FilterCondition.InstanceOfCondition instanceOfCondition = (FilterCondition.InstanceOfCondition) filterCondition;
                String className = instanceOfCondition.getClassName();
                if (instanceOfCondition.includesDerivedClasses())
                {
                    builder.append(FrontendMessages.getBoldArgumentsHtml("instance.of.0.with.derived.classes", className));
                }
                else
                {
                    builder.append(FrontendMessages.getBoldArgumentsHtml("instance.of.0", className));
                }
                break;
            default:
                Object value = filterCondition.getValue();
                // If the selection group has an array component type, the text names it as an
                // array; otherwise it uses the type of the value itself.
                ValueDescriptor descriptor = selectionGroup.getArrayComponentType();
                if (descriptor != null)
                {
                    builder.append(ArgumentSplitter.escapeHtml(descriptor.toString()));
                    builder.append(" ");
                    builder.append(FrontendMessages.getMessage("heapwalker.description.array"));
                }
                else
                {
                    builder.append(ArgumentSplitter.escapeHtml(ValueDescriptor.forValue(value).toString()));
                }
                builder.append(" ");
                builder.append(FrontendMessages.getMessage("heapwalker.description.value"));
                builder.append(" ");
                // The condition type is shown through its toString, between the type name and the
                // bold value.
                builder.append(filterType);
                builder.append(" <b>");
                // Array values are joined with semicolons; for example, {1, 2, 3} is shown as
                // "1;2;3".
                if (value.getClass().isArray())
                {
                    builder.append(ArgumentSplitter.join(Arrays.asList((Object []) value), ";"));
                }
                else
                {
                    builder.append(value);
                }
                builder.append("</b>");
                break;
        }

        return builder.toString();
    }



    @Override
    protected void writeContent (final PrintWriter writer, final File imageFolder)
    {
        // Mirrors the panel: first the path tree, then a two-cell table with the label in the
        // top-aligned cell and the description beside it.
        selectionPanel.writeHtml(writer, imageFolder);
        writer.print("<table border=\"0\" cellpadding=\"0\">\n");
        writer.print("<tr><td valign=\"top\">");
        writer.print("Filter condition:&nbsp;");
        writer.print("</td><td>");
        writer.print(describeCondition());
        if (scriptText != null)
        {
            writer.print("<br/><br/><pre>");
            // The script is HTML-escaped inside a pre block so that its characters and line breaks
            // show literally.
            writer.print(HtmlExport.escape(scriptText));
            writer.print("</pre>");
        }
        writer.print("</td></tr></table>");
    }



    @Override
    protected void addXmlContent (final Element treeElement)
    {
        super.addXmlContent(treeElement);

        // The path nodes come first, then the condition element.
        Element selectionPathElement = new Element("selectionPath");
        addNodeElements(selectionList, selectionPathElement);
        treeElement.addContent(selectionPathElement);

        Element filterConditionElement = new Element("filterCondition");
        ConditionType conditionType = filterCondition.getConditionType();
        // The filterType attribute is always written; the remaining attributes depend on the type.
        filterConditionElement.setAttribute("filterType", conditionType.toString());
        switch (conditionType)
        {
            case PRIMITIVE_VALUE:
                // Both bounds are written through toString, so both must be non-null here.
                filterConditionElement.setAttribute("fromValue", filterCondition.getValue().toString());
                filterConditionElement.setAttribute("toValue", filterCondition.getToValue().toString());
                break;
            case EXPRESSION:
                // The script is stored as the element text rather than as an attribute.
                filterConditionElement.setText(scriptText);
                break;
            case NULL_REFERENCE:
                filterConditionElement.setAttribute("referenceContent", "null");
                break;
            case NON_NULL_REFERENCE:
                filterConditionElement.setAttribute("referenceContent", "nonNull");
                break;
            // INSTANCE_OF shares the value handling with the default branch, writing either value
            // or semicolon-joined arrayValues.
            case INSTANCE_OF: default:
                Object value = filterCondition.getValue();
                if (value.getClass().isArray())
                {
                    filterConditionElement.setAttribute("arrayValues", ArgumentSplitter.join(Arrays.asList((Object []) value), ";"));
                }
                else
                {
                    filterConditionElement.setAttribute("value", value.toString());
                }
                break;
        }
        treeElement.addContent(filterConditionElement);
    }



    @Override
    protected String getTreeType ()
    {
        return "filter";
    }
}
