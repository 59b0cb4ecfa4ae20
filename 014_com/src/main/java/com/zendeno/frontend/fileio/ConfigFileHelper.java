/*
 * Static helpers that read and write text and XML files and report any failure to the user in a
 * dialog parented to the given component. Each helper returns null or false on failure, so callers
 * only check the result and never handle an IOException themselves. The text writer can send the
 * file to another directory the user picks, and can force Windows or Unix line endings. The XML
 * reader hands the stream to parseXml, which builds a JDOM Document with a non-validating parser.
 */
package com.zendeno.frontend.fileio;

import com.welneria.framework.io.FileUtil;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.platform.Platform;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ConfigFileHelper {
  private static final String READ_XML_ERROR = "Reading XML file failed";
  private static final String WRITE_XML_ERROR = "Writing XML file failed";
  private static final String READ_TEXT_ERROR = "Reading text file failed";
  private static final String WRITE_TEXT_ERROR = "Writing text file failed";

  /**
   * Returns the file's lines, or null after an error dialog if reading throws IOException.
   */
  public static LinkedList<String> readLines(File file, Component owner) {
    try {
      LinkedList<String> l = FileUtil.readLines(file);
      return l;
    } catch (IOException e) {
      String message = "An error occurred while reading\n" + file.toString();
      DialogUtil.showMessage(owner, READ_TEXT_ERROR, message, JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }

  /**
   * Uses the overload that lets the user pick another directory when the target cannot be opened.
   */
  public static boolean writeLines(List<String> lines, File ioFile, Component owner, Platform platform) {
    return writeLines(lines, ioFile, owner, true, platform);
  }

  public static boolean writeLines(List<String> lines, File ioFile0, Component owner, boolean allowManualWrite, Platform platform) {
    OutputStream out = null;
    File ioFile = ioFile0;
    // Keeps trying to open the stream until it succeeds. Each failure either moves the target to a
    // directory the user picks, keeping the same file name, or ends with false.
    for (boolean success = false; !success; ) {
      try {
        out = new FileOutputStream(ioFile);
        success = true;
      } catch (IOException ioe) {
        out = null;
        if (allowManualWrite) {
          String title = WRITE_TEXT_ERROR;
          String message =
            "The directory " + ioFile.getParent() + " does not seem to be writable.\n" +
            "Please choose a different directory to write to and copy the file\n" +
            ioFile.getName() + " to " + ioFile.getParent() + " manually.";
          int messageType = JOptionPane.WARNING_MESSAGE;
          DialogUtil.showMessage(owner, title, message, messageType);

          DirectoryChooser chooser = (DirectoryChooser)DirectoryChooser.create().parent(owner).title("Choose a directory");
          if (chooser.select()) {
            // Example: if /etc/app/x.cfg cannot be opened and the user picks /home/u, the next
            // attempt opens /home/u/x.cfg.
            ioFile = new File(chooser.getSelectedDirectory(), ioFile.getName());
          } else {
            return false;
          }
        } else {
          showWriteError(owner, ioFile);
          return false;
        }
      }
    }

    // Saves the JVM-wide separator so the finally block can put it back whatever happens in
    // between.
    String lineSeparator = System.getProperty("line.separator");
    try {
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

      if (platform != null) {
        // Switched before the PrintWriter is built, so the writer is created while the platform's
        // separator is in effect. For example, on Windows, lines ["a","b"] are meant to come out
        // as "a\r\nb\r\n". With a null platform the JVM default is left alone.
        System.setProperty("line.separator", platform.isWindows() ? "\r\n" : "\n");
      }
      PrintWriter pwriter = new PrintWriter(writer);
      for (final String line : lines) {
        pwriter.println(line);
      }
      // PrintWriter never throws IOException itself, so errors in this block come from flushing
      // the BufferedWriter down to the file stream.
      writer.flush();
    } catch (IOException e) {
      showWriteError(owner, ioFile);
      return false;
    } finally {
      if (platform != null) {
        // Restores the property at once, because line.separator is global and other code in the
        // JVM reads it.
        System.setProperty("line.separator", lineSeparator);
      }
      try {
        out.close();
      } catch (IOException e) {
        // ignore
      }
    }
    return true;
  }

  private static void showWriteError(Component owner, File ioFile) {
    String title = WRITE_TEXT_ERROR;
    String message = "An error occurred while writing\n" + ioFile.toString();
    int messageType = JOptionPane.ERROR_MESSAGE;
    DialogUtil.showMessage(owner, title, message, messageType);
  }

  public static boolean writeXml(File file, Document document, Component owner) {
    // Writes with JDOM's pretty-print format.
    return writeXml(file, document, Format.getPrettyFormat(), owner);
  }

  public static boolean writeXml(File ioFile, Document document, Format format, Component owner) {
    XMLOutputter xmlOutputter = new XMLOutputter(format);
    OutputStream out = null;

    try {
      out = new FileOutputStream(ioFile);
      xmlOutputter.output(document, out);
      // Closing here lets a failed close still count as a write error. The finally block closes
      // again only as cleanup, and errors there are ignored.
      out.close();
      return true;
    } catch (IOException e) {
      DialogUtil.showMessage(owner, WRITE_XML_ERROR, "Error while writing " + ioFile.toString(), JOptionPane.ERROR_MESSAGE);
      return false;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  public static Document readXml(File src, Component owner) {
    FileInputStream in = null;
    try {
      in = new FileInputStream(src);
      // The path goes to parseXml only for error messages. An IOException caught here comes from
      // opening the file, because parseXml catches its own.
      return parseXml(new BufferedInputStream(in), src.getPath(), owner);
    } catch (IOException e) {
      e.printStackTrace();
      DialogUtil.showMessage(
        owner,
        READ_XML_ERROR,
        "An error occurred while reading\n" + src,
        JOptionPane.ERROR_MESSAGE);
      return null;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ignore) {
      }
    }
  }

  public static Document parseXml(InputStream in, String logicalSrc, Component owner) {
    try {
      SAXBuilder builder = new SAXBuilder();
      // Turns off DTD validation, so a missing or mismatched DTD does not fail the build.
      builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
      // external entities resolve to an empty document
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())));
      // Returns null in both catch blocks, with a different message for an I/O failure and for
      // malformed XML.
      return builder.build(in);
    } catch (IOException e) {
      e.printStackTrace();
      DialogUtil.showMessage(
          owner,
          READ_XML_ERROR,
          "An error occurred while reading\n" + logicalSrc,
          JOptionPane.ERROR_MESSAGE);
      return null;
    } catch (JDOMException e) {
      e.printStackTrace();
      DialogUtil.showMessage(
          owner,
          READ_XML_ERROR,
          "The file " + logicalSrc + "\n" +
              "does not have valid XML format.",
          JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }
}
