/*
 * Writes Swing cell renderer components to a PrintWriter as HTML td elements. Label cells carry
 * the label's right alignment, an optional colspan, bold, an indentation and any HtmlWritable
 * content of the label or its icon, followed by the label text. Panel cells write each child
 * JLabel in turn and bold the labels whose font is bold. Bold stays in effect until it is changed,
 * but colspan is used up by the next label cell.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.html.HtmlUtil;
import com.welneria.framework.html.HtmlWritable;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HtmlCellWriter
{
    /**
     * Only stored and returned; no cell uses it.
     */
    private int columnCount;
    /**
     * A value of zero or less writes no colspan attribute. writeLabelCellIndented writes it and
     * resets it to 0, so it applies to one label cell only. writePanelCell neither writes nor
     * resets it.
     */
    private int colspan;
    private boolean bold;

    public HtmlCellWriter( int columnCount )
    {
        this.columnCount = columnCount;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public void setBold( boolean bold )
    {
        this.bold = bold;
    }

    public void setColspan( int colspan )
    {
        this.colspan = colspan;
    }

    public void writeLabelCell( JLabel label, PrintWriter writer, File rootDir )
    {
        writeLabelCellIndented( label, writer, rootDir, 0 );
    }

    public void writeLabelCellIndented( JLabel label, PrintWriter writer, File rootDir, int level )
    {
        // Only right alignment is carried over; every other alignment produces a plain td.
        if ( label.getHorizontalAlignment() == SwingConstants.RIGHT )
        {
            writer.print( "<td align=\"right\"" );
        }
        else
        {
            writer.print( "<td" );
        }
        if ( colspan > 0 )
        {
            writer.print( " colspan=\"" );
            writer.print( colspan );
            writer.print( "\"" );
            colspan = 0;
        }
        writer.print( ">" );
        if ( bold )
        {
            writer.print( "<b>" );
        }
        // Each level adds three non-breaking spaces inside the bold tag, so level 2 puts six
        // before the content.
        writeIndent( level, writer );
        // A label that is itself HtmlWritable takes precedence over its icon. In either case the
        // label text is still written afterwards by HtmlUtil.writeLabel.
        if ( label instanceof HtmlWritable )
        {
            HtmlWritable writable = (HtmlWritable) label;
            writable.writeHtml( writer, rootDir );
        }
        else if ( label.getIcon() instanceof HtmlWritable )
        {
            HtmlWritable writable = (HtmlWritable) label.getIcon();
            writable.writeHtml( writer, rootDir );
        }
        HtmlUtil.writeLabel( label, writer );
        if ( bold )
        {
            writer.print( "</b>" );
        }
        writer.print( "</td>" );
    }

    public void writePanelCell( JPanel panel, PrintWriter writer, File rootDir )
    {
        writer.print( "<td>" );
        if ( bold )
        {
            writer.print( "<b>" );
        }
        Component[] labels = panel.getComponents();
        for ( Component component : labels )
        {
            // Children that are not JLabels are skipped. Each written label is followed by a
            // space, so the cell ends with a trailing space.
            if ( component instanceof JLabel )
            {
                JLabel label = (JLabel) component;
                boolean isBold = label.getFont().isBold();
                if ( isBold )
                {
                    writer.print( "<b>" );
                }
                HtmlUtil.writeLabel( label, rootDir, writer );
                if ( isBold )
                {
                    writer.print( "</b>" );
                }
                writer.print( " " );
            }
        }
        if ( bold )
        {
            writer.print( "</b>" );
        }
        writer.print( "</td>" );
    }

    private void writeIndent( int level, PrintWriter writer )
    {
        for ( int i = 0; i < level; i++ )
        {
            writer.print( "&nbsp;&nbsp;&nbsp;" );
        }
    }

}
