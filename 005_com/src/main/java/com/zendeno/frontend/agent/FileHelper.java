/*
 * Reads and writes text and XML files for the frontend, turning each failure into a message dialog
 * shown over the given owner component. The methods report errors by returning null or false
 * instead of throwing, so callers only check the return value. writeLines can ask the user for
 * another directory when the target cannot be opened. readXml passes an opened stream to parseXml,
 * which builds a JDOM document without validation and without loading external entities.
 */
package com.zendeno.frontend.agent;

import com.welneria.framework.io.FileUtils;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.Platform;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class FileHelper {

  private static final String readFailedTitle = FrontendMessages.getMessage("reading.xml.file.failed.alert");
  private static final String writeXmlFailedTitle = FrontendMessages.getMessage("writing.xml.file.failed.alert");
  private static final String readTextFailedTitle = FrontendMessages.getMessage("reading.text.file.failed.alert");
  private static final String writeTextFailedTitle = FrontendMessages.getMessage("writing.text.file.failed.alert");

  /**
   * Returns null after showing the error dialog when reading fails.
   */
  public static LinkedList<String> readLines(File file, Component dialogOwner) {
    try {
      return FileUtils.readLines(file);
    } catch (IOException e) {
      DialogUtil.showMessage(dialogOwner, readTextFailedTitle, FrontendMessages.getMessage("error.while.reading.0.alert", file.toString()), 0);
    }
    return null;
  }

  public static boolean writeLines(List<String> l, File file, Component dialogOwner, Platform platform) {
    return writeLines(l, file, dialogOwner, true, platform);
  }

  /**
   * Returns true once all lines are written. Returns false if the file cannot be opened and no
   * chooser is offered or the user cancels it, or if writing fails.
   */
  public static boolean writeLines(List<String> l, File file, Component dialogOwner, boolean showDirectoryChooser, Platform platform) {
    boolean directoryWritable = false;
    FileOutputStream fo = null;
    // Repeats until a stream opens. Each failure with the chooser enabled keeps the file name but
    // moves it into the chosen directory, so later error messages name the new path.
    while (!directoryWritable) {
      try {
        fo = new FileOutputStream(file);
        directoryWritable = true;
      } catch (IOException e1) {
        if (showDirectoryChooser) {
          DialogUtil.showMessage(dialogOwner, writeTextFailedTitle, FrontendMessages.buildText("directory.not.writable.for.text.file.message",
                  "The directory {0,comment:directory path} does not seem to be writable.\nPlease choose a different directory to write to and copy the file\n{1,comment:file path} to {0} manually.").format(file.getParent(), file.getName()), 2);
          DirectoryChooser chooser = (DirectoryChooser) DirectoryChooser.create().parent(dialogOwner).title(FrontendMessages.getString(
                  "choose.directory.title"));
          if (chooser.select()) {
            file = new File(chooser.getSelectedDirectory(), file.getName());
          } else {
            return false;
          }
        } else {
          showWriteError(dialogOwner, file);
          return false;
        }
      }
    }

    // The current separator is saved so that the finally block can restore the system-wide
    // property after printing.
    String lineSeparator = System.getProperty("line.separator");
    try {
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fo));
      // With a platform, Windows targets get CRLF and all others get LF, and the property is set
      // before the PrintWriter is created. A null platform leaves the property untouched.
      if (platform != null) {
        System.setProperty("line.separator", platform.isWindows() ? "\r\n" : "\n");
      }
      PrintWriter pw = new PrintWriter(bw);
      for (String line : l) {
        pw.println(line);
      }
      // Flushing the buffered writer pushes the text into the file stream before the finally block
      // closes that stream.
      bw.flush();
    } catch (IOException e) {
      showWriteError(dialogOwner, file);
      return false;
    } finally {
      if (platform != null) {
        System.setProperty("line.separator", lineSeparator);
      }
      try {
        // fo is non-null here because the loop above exits only after the stream is opened. Any
        // failure while closing is ignored.
        fo.close();
      } catch (IOException e) {
      }
    }

    return true;
  }

  private static void showWriteError(Component owner, File file) {
    DialogUtil.showMessage(owner, writeTextFailedTitle, FrontendMessages.getMessage("error.while.writing.0.alert", file.toString()), 0);
  }

  public static boolean writeXml(File file, Document doc, Component dialogOwner) {
    // Uses JDOM's pretty format, which indents the output.
    return writeXml(file, doc, Format.getPrettyFormat(), dialogOwner);
  }



  public static boolean writeXml(File file, Document doc, Format format, Component dialogOwner) {
    XMLOutputter xmlOut = new XMLOutputter(format);

    try (FileOutputStream fo = new FileOutputStream(file)) {
      xmlOut.output(doc, fo);
      fo.close();
    } catch (IOException e) {
      DialogUtil.showMessage(dialogOwner, writeXmlFailedTitle, FrontendMessages.getString("error.writing.0.alert", file.toString()), 0);
      return false;
    }
    return true;
  }

  public static Document readXml(File file, Component dialogOwner) {
    try (FileInputStream in = new FileInputStream(file)) {
      // parseXml handles its own read and parse errors and returns null. This catch covers
      // failures to open or close the file.
      return parseXml(new BufferedInputStream(in), file.getPath(), dialogOwner);
    } catch (IOException e) {
      e.printStackTrace();
      DialogUtil.showMessage(dialogOwner, readFailedTitle, FrontendMessages.getMessage("error.while.reading.0.alert", file), 0);
    }
    return null;
  }

  public static Document parseXml(final InputStream in, String fileName, final Component dialogOwner) {
    try {
      SAXBuilder saxBuilder = new SAXBuilder();
      // The non-validating reader parses without checking the document against its DTD.
      saxBuilder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
      // External entities are resolved to an empty document instead of being loaded.
      saxBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes())));
      return saxBuilder.build(in);
    } catch (IOException e) {
      e.printStackTrace();
      DialogUtil.showMessage(dialogOwner, readFailedTitle, FrontendMessages.getMessage("error.while.reading.0.alert", fileName), 0);
    } catch (JDOMException e) {
      e.printStackTrace();
      DialogUtil.showMessage(dialogOwner, readFailedTitle, FrontendMessages.buildText("file.xml.format.error", "The file  {0,comment:file path}\ndoes not have valid XML format.").format(fileName), 0);
    }
    return null;
  }
}
