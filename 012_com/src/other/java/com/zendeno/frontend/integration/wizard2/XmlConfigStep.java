/*
 * Base for integrations that configure an app server through an XML file. A subclass first sets
 * configFile and outputFile; parseConfigFile then loads configFile into rootElement and docType,
 * the subclass edits rootElement, and writeConfigFile saves the tree to outputFile.
 * buildInstructions tells the user whether the original file is changed in place or a profiled
 * copy is created, with appendExtraInfo and appendWarnings as hooks for extra text. When a chosen
 * file cannot be used, rollback clears its path and shows the file page again.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.io.FileUtils;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.LocateConfigFilePage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class XmlConfigStep extends AppServerIntegration {
   /**
    * File selection page, created in initialize through createPanel so a subclass can supply its
    * own page.
    */
   protected LocateConfigFilePage serverOptions;

   // The name of the file before applying the profiling settings
   protected File configFile;

   // The name of the file after applying the profiling settings
   protected File outputFile;

   /**
    * Passed to appendSessionNote in buildInstructions; it is not assigned here.
    */
   protected String jvmArgs;

   // XML Stuff
   protected Element rootElement;
   /**
    * Null when the parsed file has no DOCTYPE; writeConfigFile then writes none.
    */
   protected DocType docType;

   public XmlConfigStep(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   public XmlConfigStep(String httpServer) {
      super(httpServer);
   }

   public void initialize(WizardDialog wizard) {
      super.initialize(wizard);
      // serverOptions is only set here, so it stays null until initialize runs.
      serverOptions = createPanel(wizard);
   }

   protected LocateConfigFilePage createPanel(WizardDialog wizard) {
      return new LocateConfigFilePage(wizard, this);
   }

   public abstract String[] getFileExtensions();

   public abstract String getConfigFileName();

   protected void backupConfigFile() {
      // There is nothing to back up until outputFile is set.
      if (outputFile == null) return;
      File backupFile = findBackupFile(outputFile);
      try {
         // The current outputFile is copied to the path from findBackupFile; a copy failure is
         // only printed, and the caller is not told.
         FileUtils.copy(outputFile, backupFile);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Needs configFile and outputFile to be set. The text depends on whether they are equal: equal
    * means the file is edited in place; otherwise a differently named copy is made next to it and
    * must be renamed before it takes effect.
    */
   protected void buildInstructions() {
      DefaultStyledDocument doc = new DefaultStyledDocument();
      appendDescription(doc);
      appendText(doc,
                 "\nConfig file: ",
                 DocumentStyles.PLAIN_STYLE
                 );
      appendText(doc,
                       configFile.toString(),
                       DocumentStyles.BOLD_STYLE
                       );
      appendExtraInfo(doc);
      if (outputFile.equals(configFile)) {
         appendText(doc,
                    "\n\nThe config file will be modified to allow for profiling.",
                    DocumentStyles.PLAIN_STYLE
                    );
         appendText(doc,
                          " Make sure your original config file is backed up!",
                          DocumentStyles.BOLD_STYLE
                          );
      }
      else {
         appendText(doc,
                    "\n\nA config file named ",
                    DocumentStyles.PLAIN_STYLE
                    );
         appendText(doc,
                          outputFile.getName(),
                          DocumentStyles.BOLD_STYLE
                          );
         appendText(doc,
                          " will be created in the same directory as the original file. ",
                          DocumentStyles.PLAIN_STYLE
                          );
         // For example, server_zendeno.xml and server.xml give "To enable profiling, you must
         // rename server_zendeno.xml to server.xml."
         appendText(doc,
                    "To enable profiling, you must rename " +
                     outputFile.getName() +
                     " to " +
                     configFile.getName() +
                     ".",
                          DocumentStyles.BOLD_STYLE
                          );
         appendText(doc,
                          "\n\nMake sure to backup the original config file. You will need it to switch off profiling.",
                          DocumentStyles.BOLD_STYLE
                          );
      }
      appendWarnings(doc);
      appendSessionNote(doc, jvmArgs);
      documentPage.showDocument(doc);
   }

   /**
    * buildInstructions calls this after the config file name and before the in-place or copy text;
    * appendWarnings follows that text.
    */
   protected void appendExtraInfo(DefaultStyledDocument doc) {
      // Intentionally blank
   }

   protected void appendWarnings(DefaultStyledDocument doc) {
      // Intentionally blank
   }

   /**
    * Example: /opt/srv/server.xml becomes /opt/srv/server_zendeno.xml, and a path with no dot
    * gets "_zendeno" appended.
    */
   protected File toProfiledFile(File configFile) {
      String path = configFile.toString();
      // Only the last dot counts, so a.tar.gz becomes a.tar_zendeno.gz.
      int index = path.lastIndexOf('.');
      String prefix;
      String extension;
      if (index == -1) {
         prefix = path;
         extension = "";
      } else {
         prefix = path.substring(0, index);
         extension = path.substring(index);
      }
      path = prefix + "_zendeno" + extension;
      return new File(path);
   }

   protected void rollback() {
      // Clears the chosen path and selects the file page again, so the user picks another file.
      serverOptions.clearPath();
      context.selectPhase(serverOptions.getName());
   }

   protected boolean parseConfigFile() {
      FileInputStream in = null;
      // Reset first, so a failed parse leaves rootElement null rather than holding the previous
      // tree.
      rootElement = null;
      try {
         in = new FileInputStream(configFile);
         BufferedInputStream bin = new BufferedInputStream(in);
         SAXBuilder builder = new SAXBuilder();
         // With validation off, documents are accepted whether or not they match their DTD.
         builder.setValidation(false);
         // External entities and DTDs are replaced by an empty document
         builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
               return new InputSource(new ByteArrayInputStream(
                                "<?xml version='1.0' encoding='UTF-8'?>"
                                .getBytes()));
            }
         });
         Document doc = builder.build(bin);
         // On success the stream is closed here, before the root and DOCTYPE are stored.
         in.close();
         rootElement = doc.getRootElement();
         docType = doc.getDocType();
         return true;
      } catch (JDOMException e) {
         // Malformed XML is reported as not being a valid config file for getServerDisplayName(),
         // and false is returned.
         e.printStackTrace();
         FrontendUtil.showMessage(context, "The file " +
                          configFile + "\n" +
                          "does not seem to be a valid " + getServerDisplayName() + " config file.",
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      } catch (IOException e) {
         e.printStackTrace();
         try {
            if (in != null) in.close();
         } catch (IOException e1) {}
         FrontendUtil.showMessage(context, "An error occured while reading " +
                          configFile,
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      }
   }

   protected boolean omitXmlDeclaration() {
      return false;
   }

   protected boolean writeConfigFile() {
      Format format = Format.getPrettyFormat();
      format.setOmitDeclaration(omitXmlDeclaration());
      XMLOutputter out = new XMLOutputter(format);
      // JDOM lets an element belong to only one document, so the root is detached from the parsed
      // document before going into a new one; the DocType is cloned for the same reason.
      rootElement.detach();
      Document doc = new Document(rootElement);
      if (docType != null) {
         doc.setDocType((DocType) docType.clone());
      }
      FileOutputStream fos = null;
      try {
         // outputFile is created or overwritten; when it equals configFile, the original file is
         // replaced.
         fos = new FileOutputStream(outputFile);
         out.output(doc, fos);
      } catch (IOException e1) {
         // On a write error the user is told and false is returned; the finally block closes the
         // stream either way and ignores errors on close.
         FrontendUtil.showMessage(context, "An error occured while writing " +
                          outputFile,
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      } finally {
         try {
            if (fos != null) {
               fos.close();
            }
         } catch (IOException e) {}
      }
      return true;
   }
}
