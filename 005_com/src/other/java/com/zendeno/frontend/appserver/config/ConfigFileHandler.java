/*
 * Serves as the shared base for integrations that profile a server by changing one of its
 * configuration files. During wizard transitions, subclasses fill originalFile (the file the user
 * picked), targetFile (the file to write, either that same file or a "_zendeno" copy) and
 * description. They then call backupConfigFile and showConfigNotice. For XML configs they also
 * call loadConfigDocument and later saveConfigDocument, which share the parsed tree through
 * rootElement and docType. reportFailure sends the user back to the config panel to pick again.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.io.FileUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.ConfigPanel;
import com.zendeno.frontend.integration.wizard.SummaryPage;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;

public abstract class ConfigFileHandler extends AppServerIntegration {
    protected ConfigPanel configPanel;

    /**
     * showConfigNotice dereferences both fields, so subclasses must set them before calling it.
     */
    protected File originalFile, targetFile;
    protected String description;

    /**
     * Holds the root of the tree read by loadConfigDocument; it is null after a failed read.
     */
    protected Element rootElement;
    protected DocType docType;


    public ConfigFileHandler(String integrationID, Boolean is64BitByDefault) {
        super(integrationID, is64BitByDefault);
    }

    public ConfigFileHandler(String integrationID) {
        super(integrationID);
    }

    @Override
    public void setProject(IntegrationWizard project) {
        super.setProject(project);
        // Subclasses override createPanel to supply their own panel type.
        configPanel = createPanel(project);
    }

    protected ConfigPanel createPanel(IntegrationWizard wizard) {
        return new ConfigPanel(wizard, this);
    }

    public abstract String[] getConfigFiles();
    public abstract String getConfigFileName();


    protected void backupConfigFile() {
        // Nothing is backed up until targetFile is known.
        if (targetFile == null) {
            return;
        }
        File rest = createBackupFile(targetFile);

        try {
            FileUtils.copyFile(targetFile, rest);
        } catch (IOException ex) {
            // A failed copy is only printed; callers go on to patch the file regardless.
            ex.printStackTrace();
        }
    }

    protected void showConfigNotice() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);

        appendIndented(doc, FrontendMessages.getMessage("appserver.config.file.label"), 1);
        appendStyled(doc, originalFile.toString(), SummaryPage.boldStyle);

        // Chooses between the in-place notice and the notice asking the user to rename the
        // generated copy to the original name.
        if (targetFile.equals(originalFile)) {
            appendMarkup(doc, FrontendMessages.getText("appserver.modify.config.handler.notice", "<p>The config file will be modified to allow for profiling. " +
                    "<b>Your original config file will be backed up in the same directory.</b></p>"));
        } else {
            appendMarkup(doc, FrontendMessages.buildHtml("appserver.modify.config.handler.rename.notice", "<p>A config file named <b>{0,comment:file name}</b> will be created in the same directory as " +
                    "the original file. <b>To enable profiling, you must rename {0,comment:file name} to {1,comment:file name}.</b></p>" +
                    "<p><b>Make sure to backup the original config file. You will need it to switch off profiling.</b></p>").format(targetFile.getName(), originalFile.getName())
            );
        }

        countTrailingNewlines(doc);
        showNoticeOrConsole(doc, description, needsRestart());

        textStyles.showDocument(doc);
    }

    protected boolean needsRestart() {
        return true;
    }

    /**
     * This empty hook is called while the notice is assembled; subclasses may add to the document
     * here.
     */
    protected void countTrailingNewlines(DefaultStyledDocument doc) {
    }

    /**
     * Inserts "_zendeno" before the last dot of the full path, e.g. "conf/server.xml" becomes
     * "conf/server_zendeno.xml"; without a dot the suffix is appended.
     */
    protected File toProfiledFile(File file) {
        String name = file.toString();
        int dot = name.lastIndexOf('.');
        String front, back;
        if (dot == -1) {
            front = name;
            back = "";
        } else {
            front = name.substring(0, dot);
            back = name.substring(dot);
        }
        String newName = front + "_zendeno" + back;
        return new File(newName);
    }

    protected void reportFailure() {
        // Clears the chosen path and jumps back to the config panel so the user picks a file
        // again.
        configPanel.clearPath();
        project.goToPhase(configPanel.getName());
    }

    protected boolean loadConfigDocument() {
        // The field is reset first so a failed read leaves no tree from an earlier file behind;
        // docType keeps its old value in that case.
        rootElement = null;

        Document doc = FileHelper.readXml(originalFile, project);
        if (doc != null) {
            rootElement = doc.getRootElement();
            docType = doc.getDocType();
            return true;
        }
        return false;
    }

    protected boolean omitsXmlDeclaration() {
        return false;
    }

    protected boolean saveConfigDocument() {
        // A JDOM element can belong to only one document, so the root is detached from the parsed
        // document before being wrapped in a new one; the DocType is cloned for the same reason.
        rootElement.detach();
        Document doc = new Document(rootElement);
        if (docType != null) {
            doc.setDocType(docType.clone());
        }

        File actual = targetFile;

        if (FrontendApplication.isTestMode()) {
            // In test mode the output goes beside the target, e.g. "domain.xml" becomes
            // "domain.xml.test", and the real file is not written.
            actual = new File(actual.getPath() + ".test");
        }

        Format format = Format.getPrettyFormat();
        // Subclasses override omitsXmlDeclaration to drop the XML declaration from the output.
        format.setOmitDeclaration(omitsXmlDeclaration());
        return FileHelper.writeXml(actual, doc, format, project);
    }
}
