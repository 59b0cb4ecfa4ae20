/*
 * Turns a JTable's columns and rows into lists of strings for export, skipping a given number of
 * leading view columns. When a column's renderer is an ExportableRenderer, it adds that column's
 * header and values itself. Otherwise the header text, or the label text of the rendered
 * component, is added. collectRow returns false once the row is past the model's last row, so
 * callers can loop until it fails.
 */
package com.zendeno.frontend.table;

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

public class TableExporter
{
    public static void collectHeaders( JTable table, int indent, List<String> headers )
    {
        TableColumnModel columnModel = table.getColumnModel();
        // indent counts the leading view columns to skip; with 5 columns and indent 2, view
        // columns 2 to 4 are read.
        int columnCount = columnModel.getColumnCount() - indent;
        for ( int column = 0; column < columnCount; column++ )
        {
            TableColumn tableColumn = columnModel.getColumn( column + indent );

            String headerText = tableColumn.getHeaderValue().toString();
            TableCellRenderer renderer = tableColumn.getCellRenderer();
            if ( renderer instanceof ExportableRenderer )
            {
                ExportableRenderer exportableRenderer = ( ExportableRenderer ) renderer;
                exportableRenderer.addHeader( headers, headerText );
            }
            else
                headers.add( headerText );
        }
    }

    public static boolean collectRow( final int row, final AbstractTableModel model, final JTable table, final int indent, final List<String> values )
    {
        TableColumnModel columnModel = table.getColumnModel();
        int columnCount = columnModel.getColumnCount() - indent;

        if ( row >= model.getRowCount() ) return false;

        for ( int column = 0; column < columnCount; column++ )
        {
            TableColumn tableColumn = columnModel.getColumn( column + indent );

            // View columns can be reordered, so the value is read through the column's model
            // index.
            int columnIndex = tableColumn.getModelIndex();
            Object value = model.getValueAt( row, columnIndex );

            TableCellRenderer renderer = tableColumn.getCellRenderer();

            // The component is built even for exportable renderers, though only the fallback
            // branch uses it.
            JComponent component = ( JComponent ) renderer.getTableCellRendererComponent( table, value, false, false, row, columnIndex );
            if ( renderer instanceof ExportableRenderer )
            {
                ExportableRenderer exportableRenderer = ( ExportableRenderer ) renderer;
                exportableRenderer.addValue( values, value );
            }
            else
                values.add( cellText( component ) );
        }

        return true;
    }

    public static String cellText( JComponent component )
    {
        String text;

        // A label gives its text, a panel the joined text of its direct child labels with no
        // separator, and anything else an empty string.
        if ( component instanceof JLabel )
            text = ( ( JLabel ) component ).getText();
        else if ( component instanceof JPanel )
        {
            Component[] components = component.getComponents();
            StringBuilder buffer = new StringBuilder();
            for ( Component embeddedComponent: components )
                if ( embeddedComponent instanceof JLabel )
                    buffer.append( ( ( JLabel ) embeddedComponent ).getText() );
            text = buffer.toString();
        }
        else
            text = "";
        return text;
    }
}
