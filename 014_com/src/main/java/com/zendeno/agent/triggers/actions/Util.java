/*
 * Static helpers for trigger actions. One copies a stream up to an optional byte limit and returns
 * the count copied. The other builds a snapshot file name that has the given extension and, on
 * request, a numbered suffix that no existing file already uses.
 */
package com.zendeno.agent.triggers.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util
{

    public static final int BUFFER_SIZE = 32768;

    public Util()
    {
    }

    public static long pumpStream(InputStream in, OutputStream out)
        throws IOException
    {
        // Long.MAX_VALUE as the limit means the copy runs until the end of the stream.
        return pumpStream(in, out, 0x7fffffffffffffffL);
    }

    public static long pumpStream(InputStream in, OutputStream out, long max)
        throws IOException
    {
        long len = 0L;
        byte buffer[] = new byte[32768];
        do
        {
            if(len >= max)
                break;
            int bytesRead = in.read(buffer);
            if(bytesRead == -1)
                break;
            // Clips the last chunk so the total never exceeds max. For example, max 100 with 90
            // already copied and 32768 bytes read writes 10; the other bytes are read from the
            // stream but dropped.
            int bytesWritten = (int)Math.min(bytesRead, max - len);
            out.write(buffer, 0, bytesWritten);
            len += bytesWritten;
        } while(true);
        return len;
    }

    public static String getSnapshotFilename(String name, String extension, boolean unique)
    {
        name = name.trim();
        // A blank or all-space name becomes "dump".
        if(name.equals(""))
            name = "dump";
        // The extension is appended only when it is missing, so "a.log" with ".log" stays "a.log".
        if(!name.endsWith(extension))
            name = name + extension;
        if(unique)
        {
            String base = name.substring(0, name.length() - extension.length());
            int nr = 0;
            do
            {
                // Tries base.0 plus extension, then base.1 and so on, relative to the working
                // directory, until a name has no file. The numbering restarts from 0 on every
                // call.
                name = base + "." + nr++ + extension;
            } while((new File(name)).exists());
        }
        return name;
    }

}
