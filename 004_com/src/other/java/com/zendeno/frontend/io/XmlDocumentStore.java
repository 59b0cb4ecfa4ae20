/*
 * Static helpers that read and write text and XML files. I/O and parse failures are shown in a
 * dialog over the given parent, and the caller receives null or false instead of an exception.
 * When the target of a text write cannot be opened, the user can pick another directory and retry.
 * Text writing can also switch line endings to suit a target platform. XML reading goes through
 * parseXml, which uses a non-validating JDOM SAXBuilder.
 */
package com.zendeno.frontend.io;

import com.welneria.framework.io.FileUtils;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.platform.HostPlatform;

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
import java.util.Iterator;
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

public class XmlDocumentStore {
    private static final String readXmlFailedAlert = FrontendMessages.getMessage("reading.xml.file.failed.alert");
    private static final String writeXmlFailedAlert = FrontendMessages.getMessage("writing.xml.file.failed.alert");

    private static final String readTextFailedAlert = FrontendMessages.getMessage("reading.text.file.failed.alert");
    private static final String writeTextFailedAlert = FrontendMessages.getMessage("writing.text.file.failed.alert");

    /**
     * Returns the lines from FileUtils, or null after showing an error dialog, so callers must
     * check for null.
     */
    public static LinkedList<String> readLines(File file, Component parent) {
        try {
            return FileUtils.readLines(file);
        }
        catch (IOException e) {
            DialogUtil.showMessage(parent, readTextFailedAlert, (FrontendMessages.getMessage("error.while.reading.0.alert", file.toString())),
                    JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    public static boolean writeTextFile(List<String> lines, File file, Component parent, HostPlatform platform) {
        return writeTextFile(lines, file, parent, true, platform);
    }

    public static boolean writeTextFile(List<String> lines, File file, Component parent, boolean askForDirectory, HostPlatform platform) {
        boolean opened = false;
        FileOutputStream os = null;

        // Loops until the file opens. Each failure, when prompting is allowed, shows a warning and
        // a directory chooser, then retries with the same file name in the chosen directory;
        // cancelling returns false. For example, an unwritable /opt/app/out.txt becomes
        // /home/u/out.txt after the user picks /home/u.
        while(!opened) {
            try {
                os = new FileOutputStream(file);
                opened = true;
            }
            catch (IOException e) {
                if(!askForDirectory) {
                    showWriteError(parent, file);
                    return false;
                }

                DialogUtil.showMessage(parent, writeTextFailedAlert, (FrontendMessages.buildText("directory.not.writable.for.text.file.message", "The directory {0,comment:directory path} does not seem to be writable.\nPlease choose a different directory to write to and copy the file\n{1,comment:file path} to {0} manually.").format(file.getParent(),
                        file.getName())), JOptionPane.WARNING_MESSAGE);
                DirectoryChooser chooser = (DirectoryChooser) DirectoryChooser.create().parent(parent).title(FrontendMessages.getMessage("choose.directory.title"));
                if(chooser.select()) {
                    file = new File(chooser.getSelectedDirectory(), file.getName());
                }
                else {
                    return false;
                }
            }
        }

        // Saves the JVM-wide separator so the finally block can restore it; the property is
        // changed before the PrintWriter is built, and while it is changed every thread in the JVM
        // sees the new value.
        String line = System.getProperty("line.separator");

        boolean result;
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            if(platform != null) {
                // For example, a Windows target gives "\r\n" and any other platform gives "\n"; a
                // null platform keeps the current setting.
                System.setProperty("line.separator", platform.isWindows()?"\r\n":"\n");
            }

            PrintWriter printWriter = new PrintWriter(writer);
            Iterator iterator = lines.iterator();

            while(iterator.hasNext()) {
                String text = (String)iterator.next();
                printWriter.println(text);
            }

            // Flushing the BufferedWriter pushes all the printed text into the file stream, which
            // the finally block then closes.
            writer.flush();
            result = true;
            return result;
        }
        catch (IOException e) {
            showWriteError(parent, file);
            result = false;
        } finally {
            // Runs on success and on failure alike: it restores the saved separator, then closes
            // the stream and ignores any error from closing.
            if(platform != null) {
                System.setProperty("line.separator", line);
            }

            try {
                os.close();
            } catch (IOException e) {
                ;
            }

        }

        return result;
    }

    private static void showWriteError(Component parent, File file) {
        DialogUtil.showMessage(parent, writeTextFailedAlert, (FrontendMessages.getMessage("error.while.writing.0.alert", file.toString())),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Writes with JDOM's pretty format, which indents the elements.
     */
    public static boolean writeXmlFile(File file, Document document, Component parent) {
        return writeXmlFile(file, document, Format.getPrettyFormat(), parent);
    }

    /**
     * If writing fails, an error from closing is attached to the original as suppressed. An
     * IOException from opening, writing or closing shows the dialog and returns false.
     */
    public static boolean writeXmlFile(File file, Document document, Format format, Component parent) {
        XMLOutputter outputter = new XMLOutputter(format);

        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
            Throwable primaryError = null;

            try {
                outputter.output(document, stream);
                stream.close();
                return true;
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if(stream != null) {
                    if(primaryError != null) {
                        try {
                            stream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        stream.close();
                    }
                }

            }
        } catch (IOException e) {
            DialogUtil.showMessage(parent, writeXmlFailedAlert, FrontendMessages.getMessage("error.writing.0.alert", file.toString()),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Parse errors are handled inside parseXml and return null without an exception, so only
     * opening and closing errors reach the catch here; both paths return null.
     */
    public static Document readXmlFile(File file, Component parent) {
        try {
            FileInputStream stream = new FileInputStream(file);
            Throwable primaryError = null;

            Document document;
            try {
                // The stream is buffered before parsing, and the file path is passed along only
                // for use in error messages.
                document = parseXml((InputStream)(new BufferedInputStream(stream)), file.getPath(), parent);
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if(stream != null) {
                    if(primaryError != null) {
                        try {
                            stream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        stream.close();
                    }
                }

            }

            return document;
        }
        catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parent, readXmlFailedAlert, FrontendMessages.getMessage("error.while.reading.0.alert", file),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Returns the parsed document, or shows a dialog and returns null for read errors and for
     * malformed XML.
     */
    public static Document parseXml(InputStream inputStream, String sourcePath, Component parent) {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
            // external entities and DTDs resolve to an empty document
            builder.setEntityResolver((publicId, systemId) -> {
                return new InputSource(new ByteArrayInputStream("<?xml version=\'1.0\' encoding=\'UTF-8\'?>".getBytes()));
            });
            Document document = builder.build(inputStream);
            return document;
        }
        catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parent, readXmlFailedAlert, (FrontendMessages.getMessage("error.while.reading.0.alert", sourcePath)),
                    JOptionPane.ERROR_MESSAGE);
        }
        catch (JDOMException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parent, readXmlFailedAlert, FrontendMessages.buildText("file.xml.format.error", "The file  {0,comment:file path}\ndoes not have valid XML format.").format(
                    sourcePath), JOptionPane.ERROR_MESSAGE);
        }

        return null;
    }
}
