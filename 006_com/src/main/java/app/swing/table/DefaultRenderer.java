/*
 * Renders a table cell from the DialogContent given to setContent, which must be set before the
 * first render because every call reads it. Modified content is drawn as an empty cell tinted with
 * the factory's border color, and the cell's enabled state follows the content.
 */
package app.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The default table cell renderer.
 */
class DefaultRenderer extends DefaultTableCellRenderer implements ContentHolder {

    private DialogContent model;

    public DialogContent getContent() {
        return model;
    }

    public void setContent(DialogContent content) {
        this.model = content;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        boolean modified = model.isModified();
        // Passing "" instead of the value means toDisplayText returns it unchanged, so the
        // string-representation attribute never applies to a modified cell.
        Component rendererComponent = super.getTableCellRendererComponent(table, modified ? "" : value, isSelected, hasFocus, row, column);
        if (!isSelected) {
            // Selected cells keep the selection background set by the superclass.
            rendererComponent.setBackground(modified ? TableEditorFactory.getBorderColor() : table.getBackground());
        }
        rendererComponent.setEnabled(model.isEnabled());
        return rendererComponent;
    }

    protected void setValue(Object value) {
        String text = toDisplayText(value);
        setText(text);
        if (text.trim().length() > 0) {
            setToolTipText(text);
            if (CellSpec.modeCounter == 0) {
                return;
            }
        }
        // Blank text always ends here, so cells holding only whitespace get no tooltip.
        setToolTipText(null);
    }

    String toDisplayText(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else {
            // A String attribute replaces every non-String value, null included; without it,
            // Integer 42 shows "42" and null shows "".
            Object filter = model.getSpec().getAttribute(TableEditorFactory.stringRepresentationKey);
            if (filter instanceof String) {
                return (String) filter;
            } else {
                return value != null ? value.toString() : "";
            }
        }
    }
}
