/*
 * Draws each field reference row as a styled label. It shows the field name in bold, then, if the
 * preference is on, a gray note naming the declaring class, then " = " followed by the value or an
 * unrecorded marker. Every row uses a zero-width icon, so rows carry no visible icon.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.EmptyIcon;
import com.welneria.framework.gui.tree.TreeLabelRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.ObjectAnnotator;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class ReferenceCellRenderer extends TreeLabelRenderer {
    /**
     * Zero width and 16 pixels high, so rows keep an icon's height without an image.
     */
    private static final Icon SPACER_ICON = new EmptyIcon(0, 16);
    private static final Color GRAY_COLOR = new Color(128, 128, 128);
    private ObjectAnnotator context;

    public ReferenceCellRenderer(ObjectAnnotator context) {
        this.context = context;
    }

    @Override
    protected void configureRenderer(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                     boolean hasFocus) {
        super.configureRenderer(tree, value, sel, expanded, leaf, row, hasFocus);
        // Set after the superclass call so that these spacers replace whatever icons the base
        // configuration chose.
        setOpenIcon(SPACER_ICON);
        setClosedIcon(SPACER_ICON);
        setLeafIcon(SPACER_ICON);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                                        boolean hasFocus) {
        // Earlier ranges are cleared because the renderer instance is reused for every row.
        clearStyleRanges();
        // Every value passed to this renderer must be a FieldReferenceNode, or the cast throws.
        FieldReferenceNode referenceNode = (FieldReferenceNode) value;
        FieldInfo field = referenceNode.getField();

        StyledLabelBuilder b = new StyledLabelBuilder();
        b.add(field.getName(), Font.BOLD);

        // The two are compared by reference, so the note appears whenever the owner's class data
        // is not the very object that declares the field.
        if (isShowingDeclaringClass() && referenceNode.getOwner().getData() != field.getDeclaringClass()) {
            b.add(" (" + HeapWalkerMessages.getString("declared.by.0.label", new Object[]{field.getDeclaringClass().getName()}) + ")", GRAY_COLOR);
        }

        b.add(" = ");
        Object referencedObject = referenceNode.getValue();
        if (referencedObject != null) {
            b.add(referencedObject.toString());
        }
        else {
            // A null value is shown as a bracketed localized "unrecorded" label instead of a
            // value.
            b.add("[" +  HeapWalkerMessages.getString("unrecorded.label") + "]");
        }

        b.configure(this);
    }

    private boolean isShowingDeclaringClass() {
        return ConfigManager.getInstance().getPreferences().getHeapWalkerSettings().isShowDeclaringClass();
    }
}
