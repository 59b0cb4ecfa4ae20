/*
 * Shows an instance as a three-part description in which the middle part is bold, once as a
 * horizontal box of labels and once as escaped HTML. The description array must have at least
 * three elements, and any elements beyond index 2 are ignored.
 */
package com.zendeno.frontend.panel;

import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.frontend.heapwalker.ComponentBase;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InstanceRow extends ComponentBase {

    private String[] instanceDescription;

    public InstanceRow(String[] instanceDescription) {
        this.instanceDescription = instanceDescription;
    }

    protected String getValueText() {
        return "Instance";
    }

    /**
     * All three fonts derive from the first label's font, so they share size and family and differ
     * only in style. The box goes in column 1 of the current row, and gridx returns to 0 while
     * gridy is left unchanged.
     */
    protected void addDetails(JPanel panel, GridBagConstraints gc) {
        JLabel description1 = new JLabel(instanceDescription[0]);
        JLabel description2 = new JLabel(instanceDescription[1]);
        JLabel description3 = new JLabel(instanceDescription[2]);

        Font font = description1.getFont();
        description1.setFont(font.deriveFont(Font.PLAIN));
        description2.setFont(font.deriveFont(Font.BOLD));
        description3.setFont(font.deriveFont(Font.PLAIN));

        Box descriptionBox = Box.createHorizontalBox();
        descriptionBox.add(description1);
        descriptionBox.add(description2);
        descriptionBox.add(description3);

        gc.gridx = 1;
        panel.add(descriptionBox, gc);
        gc.gridx = 0;
    }

    /**
     * The parts are written with no separators between them, just as the label box joins them
     * directly.
     */
    protected void writeDetailsHtml(PrintWriter out, File indexFile) {
        out.print(HtmlUtils.escapeHtml(instanceDescription[0]));
        out.print("<b>");
        out.print(HtmlUtils.escapeHtml(instanceDescription[1]));
        out.print("</b>");
        out.print(HtmlUtils.escapeHtml(instanceDescription[2]));
    }
}
