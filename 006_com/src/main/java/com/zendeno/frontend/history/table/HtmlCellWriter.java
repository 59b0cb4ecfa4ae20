/*
 * Writes Swing cell renderer components as HTML table cells for the table export. A JLabel becomes
 * one td that keeps right alignment, optional colspan, optional bold, indent, any exportable
 * markup and the escaped label text. A JPanel becomes one td that holds each of its label children
 * in turn. Bold and colspan are writer state set before a cell is written: bold applies to every
 * following cell, while colspan is used by the next label cell only.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HtmlCellWriter {
   private int columnCount;
   /**
    * Applies only to the next label cell and is then reset to 0; a value of 0 or less writes no
    * colspan attribute.
    */
   private int colspan;
   private boolean bold;

   public HtmlCellWriter(int columnCount) {
      this.columnCount = columnCount;
   }

   public int getColumnCount() {
      return this.columnCount;
   }

   public void setBold(boolean bold) {
      this.bold = bold;
   }

   public void setColspan(int colspan) {
      this.colspan = colspan;
   }

   public void writeLabelCell(JLabel c, PrintWriter writer, File directory) {
      this.writeLabelCellIndented(c, writer, directory, 0);
   }

   public void writeLabelCellIndented(JLabel cell, PrintWriter writer, File directory, int indent) {
      // 4 is SwingConstants.RIGHT; every other alignment uses a plain td.
      if (cell.getHorizontalAlignment() == 4) {
         writer.print("<td align=\"right\"");
      } else {
         writer.print("<td");
      }

      if (this.colspan > 0) {
         writer.print(" colspan=\"");
         writer.print(this.colspan);
         writer.print("\"");
         this.colspan = 0;
      }

      writer.print(">");
      if (this.bold) {
         writer.print("<b>");
      }

      this.writeIndent(indent, writer);
      // An Exportable label, or else an Exportable icon, writes its own markup first, and the
      // escaped text follows it.
      if (cell instanceof Exportable) {
         ((Exportable)cell).export(writer, directory);
      } else if (cell.getIcon() instanceof Exportable) {
         ((Exportable)cell.getIcon()).export(writer, directory);
      }

      writer.print(HtmlUtils.escapeHtml(cell.getText()));
      if (this.bold) {
         writer.print("</b>");
      }

      writer.print("</td>");
   }

   public void writePanelCell(JPanel panel, PrintWriter writer, File directory) {
      writer.print("<td>");
      if (this.bold) {
         writer.print("<b>");
      }

      // Only JLabel children are written, each followed by a space; a label with a bold font gets
      // its own nested b tag inside any cell-wide bold.
      for (Component c : panel.getComponents()) {
         if (c instanceof JLabel) {
            JLabel label = (JLabel)c;
            boolean bold = label.getFont().isBold();
            if (bold) {
               writer.print("<b>");
            }

            HtmlUtils.printLabel(writer, label, directory);
            if (bold) {
               writer.print("</b>");
            }

            writer.print(" ");
         }
      }

      if (this.bold) {
         writer.print("</b>");
      }

      writer.print("</td>");
   }

   private void writeIndent(int indent, PrintWriter writer) {
      // Each level adds three non-breaking spaces, so indent 2 gives six; zero or a negative
      // indent writes nothing.
      for(int i = 0; i < indent; ++i) {
         writer.print("&nbsp;&nbsp;&nbsp;");
      }

   }
}
