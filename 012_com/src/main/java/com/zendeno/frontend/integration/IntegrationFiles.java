/*
 * Reads and writes text files line by line for the integration wizards, and reports I/O failures
 * to the user in a message dialog instead of throwing. readLines returns the lines, or null on
 * error. writeLines delegates to writeLinesWithRetry with retry enabled, which keeps trying to
 * open the output file and offers a directory chooser after each failure. When a remote platform
 * is given, the JVM-wide line.separator property is switched for the duration of the write and
 * restored in finally.
 */
package com.zendeno.frontend.integration;

import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.gui.AppFileChooser;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class IntegrationFiles {

  /** Read file and return lines */
  public static LinkedList<String> readLines(File file, Component parent) {

    // catch IO errors
    FileInputStream in = null;
    try {
      // open file stream
      in = new FileInputStream(file);

      // read all lines
      LinkedList<String> lines = new LinkedList<String>();
      // No encoding is passed to InputStreamReader, so the platform default charset decodes the
      // file.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line;
      while ((line = reader.readLine()) != null) {

        // check line endings
        while ((line.endsWith("\r") || line.endsWith("\n"))) {
          line = line.substring(0, line.length() - 1);
        }

        lines.add(line); // add to result
      }
      return lines;

    } catch (IOException ex) {
      FrontendUtil.showMessage(parent, "An error occurred while reading\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
      // Null, not an empty list, signals failure; an empty but readable file yields an empty list,
      // so callers must tell the two apart.
      return null;

    } finally {
      // The stream is closed on both the success and the error path; a failure while closing is
      // ignored so it cannot replace the result already chosen.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public static boolean writeLines(List<String> lines, File file, Component parent, Platform remotePlatform) {
    // Convenience form that always lets the user pick another directory when the target cannot be
    // opened.
    return writeLinesWithRetry(lines, file, parent, true, remotePlatform);
  }

  /** Write file */
  public static boolean writeLinesWithRetry(List<String> lines, File file, Component parent, boolean retryOnError, Platform remotePlatform) {

    // open file
    FileOutputStream out = null;
    {
      boolean done = false;
      // The loop ends only when the stream opens; each failure either returns false or swaps in a
      // new target file and tries again.
      while (!done) {
        try {
          // open file stream
          out = new FileOutputStream(file);
          done = true;

        } catch (IOException ex) {
          out = null;

          // let user choose a new directory
          if (retryOnError) {
            FrontendUtil.showMessage(parent, "The directory " + file.getParent() + " does not seem to be writable.\n" +
                    "Please choose a different directory to write to and copy the file\n" +
                    file.getName() + " to " + file.getParent() + " manually.", JOptionPane.WARNING_MESSAGE);
            JFileChooser chooser = new AppFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
              // Only the directory changes and the file name is kept, e.g. choosing /tmp for
              // config.xml retries /tmp/config.xml.
              file = new File(chooser.getSelectedFile(), file.getName());
            } else {
              return false;
            }
            continue;
          } else {
            // Without retry, a single open failure is reported and ends the write.
            showWriteError(parent, file);
            return false;
          }
        }
      }
    }

    // write file
    String lineSeparator = System.getProperty("line.separator");
    try {

      // build writer
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));

      // write lines
      if (remotePlatform != null) {
        // The value in effect before this call, saved in lineSeparator, is put back in the finally
        // block whether the write succeeds or fails.
        System.setProperty("line.separator", (remotePlatform.isWindows() ? "\r\n" : "\n"));
      }
      PrintWriter pw = new PrintWriter(bw);
      for (Iterator<String> it = lines.iterator(); it.hasNext();) {
        // println writes a line separator after each line, including the last.
        pw.println(it.next());
      }

      // flush
      bw.flush();

    } catch (IOException ex) {
      showWriteError(parent, file);
      return false;

    } finally {
      // The property is restored only when it was changed above, that is, when a remote platform
      // was supplied.
      if (remotePlatform != null) {
        System.setProperty("line.separator", lineSeparator);
      }
      try {
        // out is non-null here because the open loop above exits only by succeeding or by
        // returning.
        out.close();
      } catch (IOException ignored) {
      }
    }

    // done
    return true;
  }

  /**
   * Shared by the open path without retry and by a failed write, so both show the same message.
   */
  private static void showWriteError(Component parent, File file) {
    FrontendUtil.showMessage(parent, "An error occurred while writing\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
  }
}
