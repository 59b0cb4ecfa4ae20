/*
 * Renders a field-value tree row as a styled label: the bold field name, an optional muted
 * "declared by" note, then " = " and the value, or "[unrecorded]" when the value is null. The
 * constructor gives all three tree icon slots an icon 0 wide and 16 high, so rows keep their
 * height but show no icon.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.SizedIcon;
import com.sylanex.widgets.renderers.ShapeBase;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class FieldReferenceRenderer extends ShapeBase {
    private static final Icon blankIcon = new SizedIcon(0, 16);
    private static final Color mutedColor = new Color(0x80, 0x80, 0x80);
    private HeapWalkerView walker;

    public FieldReferenceRenderer(HeapWalkerView walker) {
        this.walker = walker;

        setOpenIcon(blankIcon);
        setClosedIcon(blankIcon);
        setLeafIcon(blankIcon);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The same renderer instance paints every row, so style ranges left from the previous row
        // must be dropped first.
        clearStyleRanges();

        FieldValueNode node = (FieldValueNode) value;
        FieldInfo type = node.getType();

        StyledLabelBuilder builder = new StyledLabelBuilder();
        builder.add(type.getName(), Font.BOLD);

        // The setting is read on each paint. The note appears only when the setting is on and the
        // field's declaring class is not, by identity, the object's own class descriptor, which is
        // the case for an inherited field.
        if (isShowDeclared() && node.getObject().getClassDesc() != type.getDeclaringClass())
            builder.add(" (declared by " + type.getDeclaringClass().getClassName() + ")", mutedColor);

        builder.add(" = ");

        Object o = node.getValue();
        if (o != null)
            builder.add(o.toString());
        else
            builder.add("[unrecorded]");

        builder.configure(this);
    }

    private boolean isShowDeclared() {
        return walker.getProfile().getViewSettings().getReferencesSettings().isShowDeclaringClassesInTree();
    }
}
