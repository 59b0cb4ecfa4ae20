/*
 * Renders table cells for heap objects as styled text: class objects show their class info display
 * name, other objects their name, optionally followed by a gray id in braces and an escaped label
 * in brackets. beforeRender clears the cached label text for each cell, customizeStyledLabel
 * rebuilds it, and getPlainText returns that text with styles stripped. When the value is not a
 * HeapObject, getPlainText falls back to the component's own text. While exporting in a styled
 * format the text is applied through StyledLabelBuilder instead of StyledLabelUtil.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.RendererStyler;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.heap.HeapKind;
import com.zendeno.core.heap.HeapObject;

import javax.swing.JTable;

public class InstanceLabelRenderer extends QuickSearchCellRenderer implements RendererStyler.TextProvider {
    private ObjectSetController controller;

    private String labelText;

    public InstanceLabelRenderer(ObjectSetController controller) {
        this.controller = controller;
    }

    @Override
    protected void beforeRender(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.beforeRender(table, value, isSelected, hasFocus, row, column);
        // Resetting per cell means a non-HeapObject cell makes getPlainText fall back to getText()
        // rather than return the previous row's label.
        labelText = null;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof HeapObject) {
            HeapObject object = (HeapObject) value;
            StringBuilder buffer = new StringBuilder();

            if (object.getKind() == HeapKind.CLASS) {
                buffer.append(object.getClassInfo().getDisplayName());
            } else {
                buffer.append(object.getName());
            }

            // The id is appended only when the shared toggle is on and the controller also allows
            // an id for this particular object.
            if (controller.getObjectIdsToggle().isSelected() && controller.isIdShown(object)) {
                buffer.append(" {");
                buffer.append(controller.getViewOptions().getIdText(object));
                // The braces and the ":f:(128,128,128)" suffix are styled-label markup around the
                // id text; the id itself is not escaped, unlike the label below.
                buffer.append(":f:(128,128,128)}");
            }

            String label = controller.getLabels().getLabel(object);
            if (label != null) {
                buffer.append(" [");
                // Escaping keeps characters in the user label from being read as style markup.
                buffer.append(StyledLabelUtil.escape(label));
                buffer.append("]");
            }

            clearStyleRanges();
            labelText = buffer.toString();
            // labelText keeps any original line breaks; only the text put on the label has them
            // turned into spaces.
            String text = withoutLineBreaks(labelText);
            if (controller.isExporting() && controller.getExportConfig().getFormat().isStyled()) {
                StyledLabelBuilder.setStyledText(this, text);
            } else {
                StyledLabelUtil.setStyledText(this, text);
            }
        } else {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
    }

    private String withoutLineBreaks(String text) {
        // CRLF is collapsed first so a Windows break becomes one space rather than two, e.g.
        // "a\r\nb" becomes "a b".
        text = text.replace("\r\n", "\n");
        text = text.replace('\r', ' ');
        text = text.replace('\n', ' ');
        return text;
    }

    @Override
    public String getPlainText() {
        return labelText != null ? StyledLabelUtil.stripStyles(labelText) : getText();

    }
}
