package com.zendeno.frontend.startscript;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.console.ConfigFileLocatorPage;
import com.zendeno.frontend.integration.console.SummaryStep;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Integration type that patches a server's config file instead of a start script. The user locates
 * the config file on a {@link ConfigFileLocatorPage}; the patched config is written either next to
 * the original (a derived file) or over the original, which is then backed up first.
 */
public abstract class ConfigScriptBase extends IntegrationType {

    /**
     * The config file chosen by the user.
     */
    protected File originalFile;
    /**
     * The file the patched config is written to; the original itself when it is edited in place.
     */
    protected File generatedFile;
    /**
     * The name of the session that is created.
     */
    protected String scriptTitle;
    protected ConfigFileLocatorPage configFileChooser;
    /**
     * The root element of an XML config file, loaded by isConfigValid.
     */
    protected Element rootElement;

    private DocType docType;

    protected ConfigScriptBase(String name) {
        super(name);
    }

    protected ConfigScriptBase(String name, String vendor, String version) {
        super(name, vendor, version);
    }

    protected ConfigScriptBase(String name, String vendor, String version, Boolean extraFlag) {
        super(name, vendor, version, extraFlag);
    }

    /**
     * The names the config file chooser accepts: extensions, or whole file names for entries with
     * an inner dot.
     */
    public abstract String[] getConfigFileNames();

    /**
     * The usual name (or path below the installation directory) of the config file.
     */
    public abstract String getConfigFileName();

    @Override
    public void setWizard(WizardContext w) {
        super.setWizard(w);
        configFileChooser = createPanel(w);
    }

    /**
     * The page on which the config file is located. Subclasses return a page with other notes.
     */
    protected ConfigFileLocatorPage createPanel(WizardContext context) {
        return new ConfigFileLocatorPage(context, this);
    }

    /**
     * The profiling copy of a config file in the same directory, e.g. /opt/srv/jvm.config becomes
     * /opt/srv/jvm_zendeno.config; a path with no dot gets "_zendeno" appended.
     */
    protected File deriveOutputFile(File file) {
        String path = file.toString();
        int index = path.lastIndexOf('.');
        if (index == -1) {
            return new File(path + "_zendeno");
        }
        return new File(path.substring(0, index) + "_zendeno" + path.substring(index));
    }

    /**
     * Copies the file that is written to a backup file in the same directory before it is changed.
     * Does nothing when no output file is set; a copy failure is only printed.
     */
    protected void prepareConfigFile() {
        if (generatedFile == null) {
            return;
        }
        File backupFile = nextBackupFile(generatedFile);
        try {
            Files.copy(generatedFile.toPath(), backupFile.toPath());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the chosen path and returns to the config file page, so the user must choose again.
     */
    protected void resetElement() {
        configFileChooser.clearPath();
        wizard.goToPhase(configFileChooser.getName());
    }

    /**
     * Loads the chosen config file as XML. An unreadable file is reported and refused.
     */
    protected boolean isConfigValid() {
        // Reset first so that a failed parse leaves no tree from an earlier file.
        rootElement = null;
        docType = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(originalFile))) {
            SAXBuilder builder = new SAXBuilder();
            // Not validating, and external entities and DTDs are replaced by an empty document, so a
            // file whose DTD cannot be resolved still parses.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });
            Document doc = builder.build(in);
            rootElement = doc.getRootElement();
            docType = doc.getDocType();
            return true;
        } catch (JDOMException ex) {
            ex.printStackTrace();
            FrontendUtil.showMessage(wizard, "The file " + originalFile + "\n" +
                    "does not seem to be a valid " + getName() + " config file.", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            FrontendUtil.showMessage(wizard, "An error occurred while reading " + originalFile,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Writes the loaded XML config to the generated file.
     */
    protected boolean writeConfig() {
        // An element belongs to one document only, so the root is detached before it is placed in
        // the new document; the same holds for the doctype, hence the clone.
        rootElement.detach();
        Document doc = new Document(rootElement);
        if (docType != null) {
            doc.setDocType(docType.clone());
        }
        try (OutputStream out = new FileOutputStream(generatedFile)) {
            new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
            return true;
        } catch (IOException ex) {
            FrontendUtil.showMessage(wizard, "An error occurred while writing " + generatedFile,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Shows the config file, the file that is written and the session to be created on the summary
     * page.
     */
    protected void updateSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        describeIntegration(doc);
        appendText(doc, "\nConfig file: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, originalFile.toString(), SummaryStep.BOLD_STYLE);
        appendStartScriptInfo(doc);
        if (generatedFile.equals(originalFile)) {
            appendText(doc, "\n\nThe config file will be modified to allow for profiling.", SummaryStep.PLAIN_STYLE);
            appendText(doc, " Your original config file will be backed up in the same directory.", SummaryStep.BOLD_STYLE);
        } else {
            appendText(doc, "\n\nA config file named ", SummaryStep.PLAIN_STYLE);
            appendText(doc, generatedFile.getName(), SummaryStep.BOLD_STYLE);
            appendText(doc, " will be created in the same directory as the original file. ", SummaryStep.PLAIN_STYLE);
            appendText(doc, "To enable profiling, you must rename " + generatedFile.getName() + " to " +
                    originalFile.getName() + ".", SummaryStep.BOLD_STYLE);
            appendText(doc, "\n\nMake sure to backup the original config file. You will need it to switch off profiling.",
                    SummaryStep.BOLD_STYLE);
        }
        appendStartInstructions(doc);
        appendSetupNotes(doc, scriptTitle, true);

        documentStyles.showDocument(doc);
    }

    /**
     * Hook for more lines about the files used, after the config file. Does nothing by default.
     */
    protected void appendStartScriptInfo(DefaultStyledDocument doc) {
    }

    /**
     * The note about the session that is created.
     */
    protected void appendSetupNotes(DefaultStyledDocument doc, String sessionName, boolean startsProcess) {
        appendSessionNote(doc, sessionName, startsProcess);
    }

    /**
     * Hook for instructions on how to start the server for profiling. Does nothing by default.
     */
    protected void appendStartInstructions(DefaultStyledDocument doc) {
    }
}
