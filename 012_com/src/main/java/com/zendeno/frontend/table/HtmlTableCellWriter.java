/*
 * Turns Swing renderer components into HTML table cells. A label becomes one td with its
 * alignment, an optional one-shot colspan, indentation, any HTML the label or its icon writes for
 * itself, and its escaped text. A panel becomes one td holding its labels' texts in order. A
 * colspan set through setColspan stays in instance state until the next label cell consumes it, so
 * setColspan must be called just before the cell it is meant for.
 */
package com.zendeno.frontend.table;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HtmlTableCellWriter
{
    private int columnCount;
    /**
     * Pending colspan for the next label cell; zero or less means none.
     */
    private int colspan;

    public HtmlTableCellWriter(int columnCount)
    {
        this.columnCount = columnCount;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public void setColspan(int colspan)
    {
        this.colspan = colspan;
    }

    public void writeLabel(JLabel label, PrintWriter writer, File directory)
    {
        writeLabelCell(label, writer, directory, 0);
    }

    public void writeLabelCell(JLabel label, PrintWriter writer, File directory, int indent)
    {
        if (label.getHorizontalAlignment() == JLabel.RIGHT)
            writer.print("<td align=\"right\"");
        else
            writer.print("<td");

        // The colspan is reset once written, so it affects exactly one cell: setColspan(3)
        // followed by two labels gives colspan="3" on the first cell only.
        if (colspan > 0)
        {
            writer.print(" colspan=\"");
            writer.print(colspan);
            writer.print("\"");
            colspan = 0;
        }

        writer.print(">");

        writeIndent(indent, writer);

        // A label that writes its own HTML takes precedence over its icon; in every case the
        // label's text still follows.
        if (label instanceof HtmlWritable)
            ((HtmlWritable)label).writeHtml(writer, directory);
        else if (label.getIcon() instanceof HtmlWritable)
            ((HtmlWritable)label.getIcon()).writeHtml(writer, directory);

        String text = label.getText();

        // Text is trimmed, and blank text becomes a non-breaking space so the cell does not
        // collapse in the browser.
        if (text.trim().length() == 0)
            writer.print("&nbsp;");
        else
            writer.print(HtmlUtils.escapeHtml(text.trim()));

        writer.print("</td>");
    }

    public void writePanel(JPanel panel, PrintWriter writer, File directory)
    {
        writer.print("<td>");
        // Only JLabel children are written, each escaped, wrapped in b when its font is bold and
        // followed by a space; other children are skipped and nothing here is trimmed.
        for (Component component: panel.getComponents())
        {
            if (component instanceof JLabel)
            {
                JLabel label = (JLabel)component;
                boolean bold = label.getFont().isBold();
                if (bold)
                    writer.print("<b>");

                writer.print(HtmlUtils.escapeHtml(label.getText()));

                if (bold)
                    writer.print("</b>");

                writer.print(" ");
            }
        }

        writer.print("</td>");
    }

    private void writeIndent(int indentLevel, PrintWriter writer)
    {
        // Each level adds three non-breaking spaces, so level 2 gives six.
        for (int i = 0; i < indentLevel; i++)
            writer.print("&nbsp;&nbsp;&nbsp;");
    }
}
