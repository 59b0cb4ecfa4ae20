/*
 * Writes Swing labels and panels as HTML table cells to a PrintWriter, and lets HtmlWritableIcon
 * icons write their own HTML using the given directory. Bold and colspan are settings held by the
 * writer: bold wraps every cell until it is changed, while colspan applies to the next label cell
 * only. The indent passed to the constructor is only read back through getIndent;
 * writeLabelIndented takes its own extra indent.
 */
package com.zendeno.frontend.table.rows;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HtmlCellWriter
{

    private int indent;
    private int colspan;
    private boolean bold;

    public HtmlCellWriter(int indent)
    {
        this.indent = indent;
    }

    public int getIndent()
    {
        return indent;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public void setColspan(int colspan)
    {
        this.colspan = colspan;
    }

    public void writeLabel(JLabel label, PrintWriter writer, File directory)
    {
        writeLabelIndented(label, writer, directory, 0);
    }

    public void writeLabelIndented(JLabel label, PrintWriter writer, File directory, int additionalIndent)
    {
        // 4 is SwingConstants.RIGHT, so a right-aligned label gets a right-aligned cell.
        if(label.getHorizontalAlignment() == 4)
        {
            writer.print("<td align=\"right\"");
        } else
        {
            writer.print("<td");
        }
        if(colspan > 0)
        {
            writer.print(" colspan=\"");
            writer.print(colspan);
            writer.print("\"");
            // colspan is reset after use, so after setColspan(3) only the next label cell spans
            // three columns. A colspan of zero or less writes no attribute.
            colspan = 0;
        }
        writer.print(">");
        if(bold)
        {
            writer.print("<b>");
        }
        writeIndent(additionalIndent, writer);
        // A label that is itself an HtmlWritableIcon writes its own HTML before its content.
        // Otherwise a writable icon goes before the text, unless the text position is 10,
        // SwingConstants.LEADING.
        if(label instanceof com.welneria.framework.html.HtmlWritableIcon)
        {
            ((com.welneria.framework.html.HtmlWritableIcon)label).writeHtml(writer, directory);
        } else
        if((label.getIcon() instanceof com.welneria.framework.html.HtmlWritableIcon) && label.getHorizontalTextPosition() != 10)
        {
            ((com.welneria.framework.html.HtmlWritableIcon)label.getIcon()).writeHtml(writer, directory);
        }
        com.welneria.framework.html.HtmlExportUtil.writeLabelContent(label, writer);
        // When the text position is LEADING, the writable icon is written after the text instead.
        if((label.getIcon() instanceof com.welneria.framework.html.HtmlWritableIcon) && label.getHorizontalTextPosition() == 10)
        {
            ((com.welneria.framework.html.HtmlWritableIcon)label.getIcon()).writeHtml(writer, directory);
        }
        if(bold)
        {
            writer.print("</b>");
        }
        writer.print("</td>");
    }

    public void writePanel(JPanel panel, PrintWriter writer, File directory)
    {
        // Panels ignore colspan and alignment. Only JLabel children are written, each followed by
        // a space, and any other child is skipped.
        writer.print("<td>");
        if(bold)
        {
            writer.print("<b>");
        }
        Component components[] = panel.getComponents();
        int count = components.length;
        for(int index = 0; index < count; index++)
        {
            Component component = components[index];
            if(component instanceof JLabel)
            {
                JLabel label = (JLabel)component;
                // A label whose own font is bold gets an inner <b>, which nests inside the
                // writer-level one when both are set.
                boolean labelBold = label.getFont().isBold();
                if(labelBold)
                {
                    writer.print("<b>");
                }
                com.welneria.framework.html.HtmlExportUtil.writeLabel(label, directory, writer);
                if(labelBold)
                {
                    writer.print("</b>");
                }
                writer.print(" ");
            }
        }

        if(bold)
        {
            writer.print("</b>");
        }
        writer.print("</td>");
    }

    private void writeIndent(int additionalIndent, PrintWriter writer)
    {
        for(int j = 0; j < additionalIndent; j++)
        {
            // Each indent level writes three non-breaking spaces, so an extra indent of 2 writes
            // six, and 0 writes none.
            writer.print("&nbsp;&nbsp;&nbsp;");
        }

    }
}
