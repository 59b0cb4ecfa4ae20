/*
 * Renders tree cells whose values are AbstractObjectNode instances, showing the wrapped HeapObject
 * as a styled label with an icon. customizeStyledLabel builds a markup string from the full
 * display name, an optional grey id and an optional bracketed annotation, and applies it to the
 * label. It keeps that string so getPlainText can return it without markup. beforeTreeRender
 * clears the string at the start of each cell, and chooseIcon picks the icon from the object's
 * group status and kind.
 */
package com.zendeno.frontend.tree.node;

import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.search.SearchHighlightTreeRenderer;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectGroup;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.heap.HeapWalkerPanel;
import com.zendeno.frontend.heapwalker.tree.InstanceTreeCellRenderer;
import com.zendeno.frontend.views.heap.walker.references.shared.ObjectIcons;

import javax.swing.Icon;
import javax.swing.JTree;

public class ObjectNodeRenderer extends SearchHighlightTreeRenderer implements RendererStyler.TextProvider {
    /**
     * Fallback icon for any object that is neither a single-object group, a class group nor of
     * CLASS kind.
     */
    private static final ThemedSvgIcon objectIcon = Dialogs.loadSvgIcon("object.svg");

    private HeapWalkerPanel model;
    private DisplayOptions options;
    private String displayText;
    /**
     * Only consulted for CLASS-kind objects that did not match a group check first.
     */
    private boolean showStaticIcon = false;

    public ObjectNodeRenderer(HeapWalkerPanel model, DisplayOptions options) {
        this.model = model;
        this.options = options;
    }

    public void setShowStaticIcon(boolean showStaticIcon) {
        this.showStaticIcon = showStaticIcon;
    }

    @Override
    public String getPlainText() {
        // Strips the markup from the text built for the current cell; when none was built, falls
        // back to the label's own text.
        return displayText != null ? StyledLabelUtil.toPlainText(displayText) : getText();
    }

    @Override
    protected void beforeTreeRender(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.beforeTreeRender(tree, value, sel, expanded, leaf, row, hasFocus);

        // Reset at the start of every cell so getPlainText cannot return the text of a previously
        // rendered row.
        displayText = null;
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The renderer is reused across rows, so style ranges left by the previous cell are
        // cleared first.
        clearStyleRanges();

        // The value must be an AbstractObjectNode; any other type throws ClassCastException here.
        HeapObject object = ((AbstractObjectNode) value).getObject();

        StringBuilder sb = new StringBuilder();
        sb.append("  ");
        sb.append(object.getDisplayName(true));

        if (options.isShowIds()) {
            sb.append(" {");
            sb.append(model.getIdText(object));
            // The {text:f:(r,g,b)} markup shows the id in grey.
            sb.append(":f:(128,128,128)}");
        }

        String annotation = model.getAnnotation(object);
        if (annotation != null) {
            sb.append(" [");
            // Escaped so characters in the annotation are not read as style markup.
            sb.append(StyledLabelUtil.escape(annotation));
            sb.append("]");
        }

        displayText = sb.toString();
        StyledLabelUtil.applyStyledText(this, displayText);

        setIcon(chooseIcon(object));
    }

    /**
     * Checks are ordered, so a group that is both single-object and a class group gets the
     * single-object icon.
     */
    private Icon chooseIcon(HeapObject object) {
        if (object instanceof ObjectGroup) {
            ObjectGroup instance = (ObjectGroup) object;

            if (instance.isSingleObject()) {
                return ObjectIcons.SINGLE_OBJECT_ICON;
            }
            if (instance.isClassGroup()) {
                return InstanceTreeCellRenderer.classObjectIcon;
            }
        }
        // A CLASS-kind group that is neither single nor a class group also reaches this check.
        if (object.getKind() == ObjectKind.CLASS) {
            return showStaticIcon ? ObjectIcons.STATIC_ICON : InstanceTreeCellRenderer.classObjectIcon;
        }

        return objectIcon;
    }
}
