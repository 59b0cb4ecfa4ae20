/*
 * Base for wizard integrations that edit an XML config file of the application server. A
 * ConfigFileStep made in initPages lets the user pick the file, and loadConfigDocument parses
 * sourceFile into rootElement and docType. A subclass then edits rootElement, and
 * saveConfigDocument writes it to outputFile. buildConfigPage builds the summary preview from
 * sourceFile, outputFile and outputName, so all three must be set before it runs. Subclasses
 * supply the accepted file names and may override the step panel, the extra notice, the
 * default-name flag and whether the XML declaration is written.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.io.FileUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.appserver.FileLineReader;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.integration.ConfigFileStep;
import com.zendeno.frontend.integration.SummaryStep;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;

public abstract class ConfigFilePage extends IntegrationConfig {

    /**
     * Step panel built by createPanel during initPages; it is null until then.
     */
    protected ConfigFileStep handler;

    protected File sourceFile;
    protected File outputFile;
    protected String outputName;
    /**
     * Root of the last parsed document, or null after a failed load.
     */
    protected Element rootElement;
    protected DocType docType;

    public ConfigFilePage(String name, Boolean startupMode) {
        super(name, startupMode);
    }

    public ConfigFilePage(String name) {
        super(name);
    }

    @Override
    public void initPages(SetupWizard wizard) {
        super.initPages(wizard);
        // Subclasses can override createPanel to use their own step type, as GlassfishConfigPage
        // does. It runs after super.initPages, so the wizard is already wired into the base class.
        handler = createPanel(wizard);
    }

    protected ConfigFileStep createPanel(SetupWizard wizard) {
        return new ConfigFileStep(wizard, this);
    }

    public abstract String[] getConfigFileNames();

    public abstract String getConfigFileName();

    protected void backupConfigFile() {
        // With no output file there is nothing to back up.
        if (outputFile == null) {
            return;
        }
        File backupFile = getBackupFile(outputFile);
        try {
            // A failed copy is only printed, so the caller goes on and the edit is still saved.
            FileUtil.copyFile(outputFile, backupFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void buildConfigPage() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        initDocument(doc);
        addHeading(doc, FrontendMessages.getMessage("appserver.config.file.label"), 1);
        addPath(doc, sourceFile.toString(), SummaryStep.boldStyle);
        // Editing in place gets the backup notice, and a separate output gets the rename notice.
        // Both files must be non-null here, or equals throws.
        if (outputFile.equals(sourceFile)) {
            addNotice(doc, FrontendMessages.getText("appserver.modify.config.handler.notice", "<p>The config file will be modified to allow for profiling. <b>Your original config file will be backed up in the same directory.</b></p>"));
        } else {
            addNotice(doc, FrontendMessages.buildHtml("appserver.modify.config.handler.rename.notice",
                "<p>A config file named <b>{0,comment:file name}</b> will be created in the same directory as the original file. <b>To enable profiling, you must rename {0,comment:file name} to {1,comment:file name}.</b></p>" +
                "<p><b>Make sure to back up the original config file. You will need it to switch off profiling.</b></p>").format(outputFile.getName(), sourceFile.getName()));
        }
        addExtraNotice(doc);
        boolean showNameAttribute = isDefaultNameShown();
        // The flag comes from isDefaultNameShown and is passed through to addBlock;
        // GlassfishConfigPage sets it to false.
        addBlock(doc, outputName, showNameAttribute);

        summaryStep.setDocument(doc);
    }

    protected boolean isDefaultNameShown() {
        return true;
    }

    protected void addExtraNotice(DefaultStyledDocument doc) {
    }

    /**
     * Inserts "_zendeno" before the last dot of the full path, e.g. "conf/domain.xml" gives
     * "conf/domain_zendeno.xml"; with no dot the suffix is appended.
     */
    protected File buildBackupFile(File configFile) {
        String localName = configFile.toString();
        String namePart;
        String dotPart;
        // The last dot is searched in the whole path string, so a dot in a directory counts when
        // the file name has none: "conf.d/domain" gives "conf_zendeno.d/domain".
        int pos = localName.lastIndexOf('.');
        if (pos == -1) {
            namePart = localName;
            dotPart = "";
        } else {
            namePart = localName.substring(0, pos);
            dotPart = localName.substring(pos);
        }
        String backupName = namePart + "_zendeno" + dotPart;
        return new File(backupName);
    }

    protected void revertChanges() {
        // Subclasses call this after a failed load or edit to reset the step and print its name to
        // the console.
        handler.reset();
        console.printLine(handler.getName());
    }

    @SuppressWarnings("unchecked")
    protected boolean loadConfigDocument() {
        // Cleared first so that a failed read leaves no stale tree from an earlier file.
        rootElement = null;

        // A null result means the read failed. Then false is returned and docType keeps its
        // earlier value.
        Document doc = FileLineReader.readDocument(sourceFile, console);
        if (doc != null) {
            rootElement = doc.getRootElement();
            docType = doc.getDocType();
            return true;
        }

        return false;
    }

    protected boolean omitXmlDeclaration() {
        return false;
    }

    protected boolean saveConfigDocument() {
        // JDOM lets an element belong to only one Document, so the root is detached from the
        // parsed document before it is wrapped in a new one.
        rootElement.detach();
        Document doc = new Document(rootElement);
        if (docType != null) {
            // The DocType is cloned for the same reason: one still attached to the old document
            // can't be set on a new one.
            doc.setDocType((DocType) docType.clone());
        }
        File destFile = outputFile;
        // In test mode ".test" is appended, so "domain.xml" is written as "domain.xml.test" and
        // the real file is left as it was.
        if (FrontendApplication.isTestMode()) {
            destFile = new File(destFile.getPath() + ".test");
        }
        Format format = Format.getPrettyFormat();
        format.setOmitDeclaration(omitXmlDeclaration());
        // The result is whatever writeDocument reports, and saveConfigDocument's callers treat
        // false as failure.
        return FileLineReader.writeDocument(destFile, doc, format, console);
    }
}
