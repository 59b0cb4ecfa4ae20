/*
 * Drains a process's output on background threads, one for standard output and one for standard
 * error. Each thread decodes its stream and pumps the characters into an optional shared
 * StringBuffer through a StringBufferWriter.
 */
package com.welneria.framework.io;

import com.exe4j.runtime.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class StreamGobbler extends Thread {

    private InputStream stream;
    private StringBuffer buffer;
    private boolean utf8;


    /**
     * Both streams are read concurrently so a process cannot stall on a full pipe. Both append to
     * the same buffer, so their text may interleave.
     */
    public static void captureOutput(Process process, StringBuffer echo, boolean utf8) {
       if (process != null) {
        StreamGobbler stdGobbler = new StreamGobbler(process.getInputStream(), echo, utf8);
        stdGobbler.start();
        StreamGobbler errGobbler = new StreamGobbler(process.getErrorStream(), echo, utf8);
        errGobbler.start();
        // The method waits for both threads only when a buffer is supplied, so the buffer is
        // complete on return. Without a buffer it returns at once.
        if (echo != null) {
          try {
            stdGobbler.join();
            errGobbler.join();
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
      }
    }

    public static void captureOutput(Process process) {
      captureOutput(process, null, false);
    }

    public StreamGobbler(InputStream stream, StringBuffer buf, boolean utf8) {
        this.stream = stream;
        this.buffer = buf;
        this.utf8 = utf8;

    }

    public void run() {
               try {
                 Writer out = null;
                 if (buffer != null) {
                   out = new StringBufferWriter(buffer);
                 }
                 InputStreamReader reader = null;
                 // When utf8 is false, the platform default charset is used.
                 if (utf8) {
                   reader = new InputStreamReader(stream, "UTF-8");
                 } else {
                   reader = new InputStreamReader(stream);
                 }
                 FileUtil.pumpCharStream(reader, out);
               } catch (IOException ioe) {
               }
    }
}
