/*
 * Renders a PrimitiveDataNode as one styled label: the field name in bold, optionally the
 * declaring class in grey, then " = " and the recorded value. Icons are replaced with a blank icon
 * before delegating to the search-aware base renderer, and customizeStyledLabel builds the text.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.config.ConfigManager;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

/**
* 显示对象属性渲染器
*/
public class ObjectFieldRenderer extends SearchTreeCellRenderer
{
    private static final Icon BLANK_ICON = new SizedIcon(0, 16);
    private static final Color GREY = new Color(128, 128, 128);
    private DescriptionContext owner;

    public ObjectFieldRenderer(DescriptionContext owner)
    {
        this.owner = owner;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object cellValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // All three icon slots are set before each render, so expanded, collapsed and leaf rows
        // all get the blank icon.
        setOpenIcon(BLANK_ICON);
        setClosedIcon(BLANK_ICON);
        setLeafIcon(BLANK_ICON);
        return super.getTreeCellRendererComponent(tree, cellValue, selected, expanded, leaf, row, hasFocus);
    }

    protected void customizeStyledLabel(JTree tree, Object cellValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        clearStyleRanges();

        // The cast expects a PrimitiveDataNode; ReferenceTreeRenderer2 checks for that class
        // before delegating here.
        PrimitiveDataNode node = (PrimitiveDataNode)cellValue;
        FieldDescriptor source = node.getSource();
        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(source.getName(), 1);
        // The declaring class is shown only when the setting is on and that class differs from the
        // class of the object holding the value, as for a field inherited from a superclass.
        if ((shouldShowDeclaringClass()) && (node.getTarget().getClassDescriptor() != source.getDeclaringClass()))
            builder.add(" (" + HeapWalkerMessages.getString("declared.by.0.label", new Object[] { source.getDeclaringClass().getClassName() }) + ")", GREY);
        builder.add(" = ");
        Object value = node.getValue();
        // A null value means nothing was recorded, so the row reads like "count = [unrecorded]"
        // instead of "count = 5".
        if (value != null)
            builder.add(value.toString());
        else
            builder.add("[" + HeapWalkerMessages.getString("unrecorded.label") + "]");
        builder.configure(this);
    }

    /**
     * This is read from the global configuration on every render, so a change shows on the next
     * repaint.
     */
    private boolean shouldShowDeclaringClass() {
        return ConfigManager.getInstance().getProbeConfig().getDisplaySettings().isShowDeclaringClass();
    }
}
