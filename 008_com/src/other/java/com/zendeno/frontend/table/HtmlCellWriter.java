/*
 * Writes table cells as HTML td elements to a PrintWriter, taking the alignment, text and
 * exportable icons from Swing labels and the label text from panels. Bold and a pending colspan
 * are set on the writer before a cell is written.
 */
package com.zendeno.frontend.table;

import com.sylanex.ui.html.HtmlEscaper;
import com.sylanex.ui.html.HtmlExportable;

import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class HtmlCellWriter
{
	private int indent;
	private int colspan;
	private boolean bold;

	public HtmlCellWriter( int indent )
	{
		this.indent = indent;
	}

	public int getIndent()
	{
		return indent;
	}

	public void setBold( boolean bold )
	{
		this.bold = bold;
	}

	public void setColspan( int colspan )
	{
		this.colspan = colspan;
	}

	public void writeCell( JLabel label, PrintWriter out, File baseDir )
	{
		// The cell's indentation comes from the argument, not from the indent field, which only
		// getIndent returns.
		writeIndentedCell( label, out, baseDir, 0 );
	}

	public void writeIndentedCell( JLabel label, PrintWriter out, File baseDir, int indent )
	{
		if ( label.getHorizontalAlignment() == SwingConstants.RIGHT ) out.print( "<td align=\"right\"" );
		else out.print( "<td" );

		if ( colspan > 0 )
		{
			out.print( " colspan=\"" );
			out.print( colspan );
			out.print( "\"" );
			// The colspan applies once: a value of 3 puts colspan="3" on this cell, and the next
			// cell gets none.
			colspan = 0;
		}

		out.print( ">" );
		if ( bold ) out.print( "<b>" );

		writeIndent( indent, out );

		if ( label instanceof HtmlExportable )
			( ( HtmlExportable ) label ).writeHtml( out, baseDir );
		else if ( label.getIcon() instanceof HtmlExportable )
			( ( HtmlExportable ) label.getIcon() ).writeHtml( out, baseDir );

		HtmlEscaper.writeText( label, out );
		if ( bold ) out.print( "</b>" );
		out.print( "</td>" );
	}

	public void writePanelCell( JPanel panel, PrintWriter out, File baseDir )
	{
		out.print( "<td>" );
		if ( bold ) out.print( "<b>" );

		for( Component component: panel.getComponents() )
			if ( component instanceof JLabel )
			{
				JLabel tempLabel = ( JLabel ) component;
				// Each embedded label keeps its own bold font, and every label is followed by a
				// space.
				boolean tempBold = tempLabel.getFont().isBold();
				if ( tempBold ) out.print( "<b>" );
				HtmlEscaper.writeLabel( tempLabel, baseDir, out );
				if ( tempBold ) out.print( "</b>" );
				out.print( " " );
			}

		if ( bold ) out.print( "</b>" );
		out.print( "</td>" );
	}

	/**
	 * Each level adds three non-breaking spaces, so indent 2 writes six.
	 */
	private void writeIndent( int indent, PrintWriter out )
	{
		// write indentation
		for ( int i = 0; i < indent; i++ )
			out.print( "&nbsp;&nbsp;&nbsp;" );
	}
}
