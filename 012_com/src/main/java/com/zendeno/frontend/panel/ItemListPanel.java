/*
 * Base class for detail panels that list items: one item per row in Swing, and an HTML list when
 * there is more than one. Subclasses supply the wording through pluralName and singularName. They
 * may also override createComponent and toText when the items are not plain strings, since both
 * defaults cast each item to String.
 */
package com.zendeno.frontend.panel;

import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.frontend.heapwalker.ComponentBase;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ItemListPanel extends ComponentBase {

    /**
     * The items are held as given, and multiple is computed once from their count in the
     * constructor.
     */
    private Object[] items;
    private boolean multiple;

    public ItemListPanel(Object[] items) {
        this.items = items;
        multiple = (items.length > 1);
    }

    protected String getValueText() {
        return multiple ? "Multiple " + pluralName() : singularName();
    }

    protected abstract String pluralName();

    protected abstract String singularName();

    /**
     * Items fill column 1 starting on the current row. gridy is left one past the last item.
     */
    protected void addDetails(JPanel panel, GridBagConstraints gc) {
        gc.gridx = 1;
        for (Object item : items) {
            JComponent c = createComponent(item);
            panel.add(c, gc);
            gc.gridy++;
        }
        gc.gridx = 0;
    }

    protected JComponent createComponent(Object item) {
        JLabel label = new JLabel((String) item);
        if (items.length > 1)
            label.setIcon(bulletIcon);
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        return label;
    }

    protected String toText(Object item) {
        return (String) item;
    }

    protected boolean hasMultiple() {
        return items.length > 1;
    }

    /**
     * A single item is written without list markup, and items[0] is read in that branch, so the
     * array must hold at least one item.
     */
    protected void writeDetailsHtml(PrintWriter out, File indexFile) {
        if (items.length > 1) {
            out.print("<ul>");
            for (Object item : items) {
                out.print("<li>");
                out.print(HtmlUtils.escapeHtml(toText(item)));
                out.print("</li>");
            }
            out.print("</ul>");
        } else
            out.print(HtmlUtils.escapeHtml(toText(items[0])));
    }
}
