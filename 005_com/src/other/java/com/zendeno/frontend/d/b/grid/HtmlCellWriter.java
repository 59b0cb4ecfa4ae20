/*
 * Turns Swing renderer components into HTML table cells for export. A writer is built with a
 * column count and can be set to bold, which wraps every cell it writes in a bold tag. Label cells
 * take their alignment, an optional one-off colspan, an indent, any exportable content and the
 * label text; panel cells join the text of their label children.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.export.ExportUtils;
import com.welneria.framework.export.Exportable;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HtmlCellWriter
{
   private int columnCount;
   /**
    * Pending colspan for the next label cell; zero or less means none, and writeLabelCell resets
    * it to zero after use.
    */
   private int colSpan;
   private boolean bold;

   public HtmlCellWriter(int columnCount)
   {
      this.columnCount = columnCount;
   }

   public int getColumnCount()
   {
      return columnCount;
   }

   public void setBold(boolean bold)
   {
      this.bold = bold;
   }

   public void setColSpan(int colSpan)
   {
      this.colSpan = colSpan;
   }

   public void writeLabel(JLabel label, PrintWriter writer, File dir)
   {
      writeLabelCell(label, writer, dir, 0);
   }

   public void writeLabelCell(JLabel label, PrintWriter writer, File dir, int indentation)
   {
      int align = label.getHorizontalAlignment();
      if (align == SwingConstants.RIGHT)
      {
         writer.print("<td align=\"right\"");
      }
      else
      {
         writer.print("<td");
      }
      if (colSpan > 0)
      {
         writer.print(" colspan=\"");
         writer.print(colSpan);
         writer.print("\"");
         // Reset so that the span applies to one cell only: setColSpan(3) followed by two
         // writeLabel calls puts colspan="3" on the first cell alone.
         colSpan = 0;
      }
      writer.print(">");

      if (bold)
      {
         writer.print("<b>");
      }

      // The indent goes inside the bold tag, ahead of any content.
      writeIndent(indentation, writer);

      // An exportable label writes its own HTML first, or else an exportable icon does;
      // ExportUtils.appendLabel is then called in every case.
      if (label instanceof Exportable)
      {
         Exportable exp = (Exportable) label;
         exp.writeHtml(writer, dir);
      }
      else if (label.getIcon() instanceof Exportable)
      {
         Exportable exp = (Exportable) label.getIcon();
         exp.writeHtml(writer, dir);
      }

      ExportUtils.appendLabel(label, writer);
      if (bold)
      {
         writer.print("</b>");
      }
      writer.print("</td>");
   }

   public void writePanelCell(JPanel panel, PrintWriter writer, File dir)
   {
      writer.print("<td>");
      if (bold)
      {
         writer.print("<b>");
      }
      for (Component comp : panel.getComponents())
      {
         if (comp instanceof JLabel)
         {
            JLabel label = (JLabel) comp;
            // Each child label's own bold font adds its own bold tag, independent of the
            // writer-wide bold setting.
            boolean isBold = label.getFont().isBold();
            if (isBold)
            {
               writer.print("<b>");
            }
            ExportUtils.appendLabel(label, dir, writer);
            if (isBold)
            {
               writer.print("</b>");
            }
            // A space separates the labels; children that are not labels are skipped.
            writer.print(" ");
         }
      }
      if (bold)
      {
         writer.print("</b>");
      }
      writer.print("</td>");
   }

   private void writeIndent(int indentation, PrintWriter writer)
   {
      for (int i = 0; i < indentation; i++)
      {
         // Each level adds three non-breaking spaces, so an indentation of 2 writes six.
         writer.print("&nbsp;&nbsp;&nbsp;");
      }
   }
}
