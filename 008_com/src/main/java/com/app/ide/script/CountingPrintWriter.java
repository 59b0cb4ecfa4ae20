/*
 * A PrintWriter that tallies how many characters have been written through it, readable with
 * getCharCount.
 */
package com.app.ide.script;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

class CountingPrintWriter
extends PrintWriter
{
    private int charCount = 0;
    private int newlineLength;

    public CountingPrintWriter( OutputStream os )
    {
        super( os );
        // Separator length from the platform, 1 for "\n" or 2 for "\r\n", so println adds the
        // right amount.
        newlineLength = System.getProperty( "line.separator" ).length();
    }

    public CountingPrintWriter( Writer w )
    {
        super( w );
        newlineLength = System.getProperty( "line.separator" ).length();
    }

    @Override
    public void write( int c )
    {
        charCount++;
        super.write( c );
    }

    @Override
    public void write( char[] buf, int off, int len )
    {
        // Counts the requested characters, not the bytes the encoding produces.
        charCount += len;
        super.write( buf, off, len );
    }

    @Override
    public void write( String s, int off, int len )
    {
        charCount += len;
        super.write( s, off, len );
    }

    @Override
    public void println()
    {
        charCount += newlineLength;
        super.println();
    }

    public int getCharCount()
    {
        return charCount;
    }
}
