package com.zendeno.frontend.d.b.grid;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableTextUtils
{
  /**
   * Collects the table header names of the columns of a JTable, starting at a given column.
   *
   * @param table     The table whose headers are to be collected
   * @param firstCol  The first column to collect the header from
   * @param buf       The output list to collect the header strings into
   */
  public static void collectHeaders(JTable table, int firstCol, List<String> buf)
  {
    TableColumnModel cm = table.getColumnModel();
    // If firstCol is greater than the column count, colCount is negative and nothing is collected.
    int colCount = cm.getColumnCount() - firstCol;
    for(int i = 0; i < colCount; i++)
    {
      TableColumn col = cm.getColumn(i + firstCol);
      String name = col.getHeaderValue().toString();
      TableCellRenderer r = getColumnRenderer(col);
      // A TextAppender renderer may add any number of entries for one header, so the list need not
      // stay aligned one-to-one with the columns.
      if(r instanceof TextAppender)
      {
        TextAppender appender = (TextAppender)r;
        appender.appendText(buf, name);
      }
      else
        buf.add(name);
    }
  }

  /**
   * Collects the text of a table row into a List&lt;String&gt;.
   * If table row values are rendered by a table renderer that implements TextAppender, this
   * method will use {@link TextAppender#appendText(List, Object)} to ask the CellRenderer to collect
   * the table row text into the string list; otherwise,  extract the text labels from the
   * rendered component.
   *
   * @param row       The row in the table to collect the text values from
   * @param model     The TableModel associated with the table
   * @param table     The table to collect row values from
   * @param firstCol  The first column to be collected from ( 0 = first column )
   * @param buf       The target buffer to collect the fields into
   * @return          false if the row is beyond the end of the model
   */
  public static boolean collectRowValues(int row, AbstractTableModel model, JTable table,
                                         int firstCol, List<String> buf)
  {
    TableColumnModel cm = table.getColumnModel();
    int colCount = cm.getColumnCount() - firstCol;
    // Rows beyond the model return false before anything is rendered. A null buf turns the call
    // into a bounds check only.
    if(row >= model.getRowCount())
      return false;
    if( buf != null ) {
      for(int i = 0; i < colCount; i++)
      {
        TableColumn col = cm.getColumn(i + firstCol);
        int modelCol = col.getModelIndex();
        Object value = model.getValueAt(row, modelCol);
        TableCellRenderer r = getColumnRenderer(col);
        // The renderer component is created even for a TextAppender renderer. The cast fails for a
        // renderer that does not return a JComponent.
        JComponent c = (JComponent) r
            .getTableCellRendererComponent(table, value, false, false, row, modelCol);
        if(r instanceof TextAppender)
        {
          TextAppender appender = (TextAppender)r;
          appender.appendText(buf, value);
        }
        else {
          String text = getComponentText(c);
          buf.add(text);
        }
      }
    }
    return true;
  }

  private static TableCellRenderer getColumnRenderer(TableColumn col)
  {
    TableCellRenderer r = col.getCellRenderer();
    // Wrappers are unwrapped so the TextAppender check sees the actual renderer.
    if(r instanceof CellRendererWrapper)
      return ((CellRendererWrapper)r).getWrappedRenderer();
    return r;
  }

  public static String getComponentText(JComponent c)
  {
    String text;
    if( c instanceof JLabel ) {
      JLabel label = (JLabel) c;
      text = label.getText();
    }
    else if( c instanceof JPanel ) {
      JPanel panel = (JPanel) c;
      Component[] components = panel.getComponents();
      StringBuilder buf = new StringBuilder();
      for( Component component : components ) {
        if( component instanceof JLabel ) {
          JLabel label = (JLabel) component;
          buf.append( label.getText() );
        }
      }
      text = buf.toString();
    } else {
      text = "";
    }
    return text;
  }


  /**
   * For example, "abc" becomes " (abc)" and an empty string becomes "". A null argument throws.
   */
  public static String parenthesize( String str )
  {
    if( !str.isEmpty() ) {
      StringBuilder buf = new StringBuilder(" (");
      buf.append( str );
      buf.append( ")" );
      return buf.toString();
    }
    return "";
  }
}
