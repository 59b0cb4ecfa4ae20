/*
 * Draws a FieldNode row as the field's bold name, an optional grey note naming the class that
 * declares it, then " = " and the field value. The note appears only while the session's
 * throughput view is enabled and the declaring class differs from the owner object's class, and a
 * null value is written as "[unrecorded]".
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.SizedIcon;
import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class FieldCellRenderer extends HighlightTreeCellRenderer {

    private static final Icon icon = new SizedIcon(0, 16);
    private static final Color greyColor = new Color(128, 128, 128);
    private HeapWalkerView context;

    public FieldCellRenderer(HeapWalkerView context) {
        this.context = context;
        // The same icon for open, closed and leaf states keeps all field rows alike.
        setOpenIcon(icon);
        setClosedIcon(icon);
        setLeafIcon(icon);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Style ranges from the previously drawn row are cleared because the component is reused.
        clearStyleRanges();
        FieldNode node = (FieldNode) value;
        HeapFieldDescriptor reference = node.getReference();

        StyledLabelBuilder builder = new StyledLabelBuilder();

        builder.add(reference.getName(), Font.BOLD);
        // Example: a field count declared in Base, shown on an instance of Sub, renders "count
        // (declared by Base) = 5" when the flag is on and "count = 5" otherwise.
        if (isShowingDeclaringClass()) {
            HeapClassData declaringClass = node.getOwner().getClassInfo();
            // This compares references, so it relies on each class having one shared HeapClassData
            // instance.
            if (declaringClass != reference.getDefiningClass()) {
                builder.add(" (declared by " + reference.getDefiningClass().getClassName() + ")",
                        greyColor);
            }
        }
        builder.add(" = ");
        Object fieldValue = node.getValue();
        if (fieldValue != null) {
            builder.add(fieldValue.toString());
        } else {
            builder.add("[unrecorded]");
        }
        builder.configure(this);
    }

    /**
     * Uses the same throughput-view flag as the reference renderer's size display;
     * context.getSession() must return a FrontendFrame.
     */
    private boolean isShowingDeclaringClass() {
        return ((FrontendFrame) context.getSession()).getSession2().getThroughputView().isEnabled();
    }
}
