/*
 * Base for integrations that enable profiling by editing a server's XML config file with JDOM. A
 * subclass sets configFile2 and targetFile, calls loadConfig to parse configFile2 into rootElement
 * and docType, edits rootElement, and calls saveDocument to write the tree to targetFile.
 * showInstructions then tells the user what happened to the file. setSession must run before
 * restoreOriginal, because it creates the documentBuilder page that restoreOriginal uses.
 * Subclasses supply the config file names and can add text to the instructions through the empty
 * describe hooks.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.io.FileUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.ConfigFileHelper;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.wizard.setup.ConfigFilePage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;

public abstract class ConfigFileIntegration extends ServerIntegration
{
    /**
     * Config-file wizard page, rebuilt on each setSession call; restoreOriginal calls restore on
     * it and marks its name as failed in the session.
     */
    protected ConfigFilePage documentBuilder;

    /**
     * Source file that loadConfig parses; showInstructions compares it with targetFile to choose
     * between in-place editing and creating a new file.
     */
    protected File configFile2;
    /**
     * File that saveDocument writes and backupConfig copies; when it equals configFile2, the
     * original file is overwritten.
     */
    protected File targetFile;
    protected String commandLine;
    /**
     * Root of the parsed tree, set by loadConfig and detached and rewritten by saveDocument; it is
     * null after a failed load.
     */
    protected Element rootElement;
    protected DocType docType;

    public ConfigFileIntegration(String jvmName, String actionHint, String infoLink)
    {
        super(jvmName, actionHint, infoLink);
    }

    public ConfigFileIntegration(String jvmName, String actionHint, String infoLink, Boolean icdArchHint)
    {
        super(jvmName, actionHint, infoLink, icdArchHint);
    }

    public ConfigFileIntegration(String jvmName)
    {
        super(jvmName);
    }

    @Override
    public void setSession(WizardContext session)
    {
        super.setSession(session);

        // Creating the page through an overridable factory lets subclasses supply their own
        // ConfigFilePage type.
        documentBuilder = createDocumentBuilder(session);
    }

    protected ConfigFilePage createDocumentBuilder(WizardContext context)
    {
        return new ConfigFilePage(context, this);
    }

    public abstract String[] getConfigFiles();

    public abstract String getConfigFileName();

    protected void backupConfig()
    {
        // Without a target file there is nothing to copy. A failed copy is printed and swallowed,
        // so the caller goes on editing without a backup.
        if (targetFile == null) return;

        File bakFile = findBackupFile(targetFile);

        try {
            FileUtils.copyFile(targetFile, bakFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    protected void showInstructions()
    {
        // Needs configFile2 and targetFile set, since targetFile.equals is called without a null
        // check.
        DefaultStyledDocument document = new DefaultStyledDocument();

        describeSettings(document);

        appendStyled(document, "\nConfig file: ", ConsoleSummaryPage.normalStyle);
        appendStyled(document, configFile2.toString(), ConsoleSummaryPage.boldStyle);

        describeLocalConfig(document);
        // Equal files mean the original is edited in place. Otherwise a separately named file is
        // written, and the user must rename it before profiling takes effect.
        if (targetFile.equals(configFile2)) {
            appendStyled(document, "\n\nThe config file will be modified to allow for profiling.",
                         ConsoleSummaryPage.normalStyle);
            appendStyled(document, " Your original config file will be backed up in the same directory.",
                         ConsoleSummaryPage.boldStyle);
        } else {
            appendStyled(document, "\n\nA config file named ", ConsoleSummaryPage.normalStyle);
            appendStyled(document, targetFile.getName(), ConsoleSummaryPage.boldStyle);
            appendStyled(document, " will be created in the same directory as the original file. ",
                         ConsoleSummaryPage.normalStyle);

            appendStyled(document, "To enable profiling, you must rename " + targetFile.getName() + " to "
                                   + configFile2.getName() + ".", ConsoleSummaryPage.boldStyle);
            appendStyled(document, "\n\nMake sure to backup the original config file. " + "You will need it to switch off profiling.",
                         ConsoleSummaryPage.boldStyle);
        }

        describeCommandTransfer(document);
        // The backup flag comes from isRequiresBackup, so subclasses decide how the description is
        // worded.
        appendDescription(document, commandLine, isRequiresBackup());

        documentStyles.showDocument(document);
    }

    protected boolean isRequiresBackup()
    {
        return true;
    }

    protected void describeLocalConfig(DefaultStyledDocument document)
    {
    }

    protected void describeCommandTransfer(DefaultStyledDocument document)
    {
    }

    /**
     * Inserts "_zendeno" before the last dot of the whole path: "/opt/conf/domain.xml" gives
     * "/opt/conf/domain_zendeno.xml", and a path with no dot, such as "/opt/conf/domain", gives
     * "/opt/conf/domain_zendeno".
     */
    protected File getBackupFile(File file)
    {
        final String filePath = file.toString();
        int index = filePath.lastIndexOf('.');
        String path, suffix;

        if (index == -1) {
            path = filePath;
            suffix = "";
        } else {
            path = filePath.substring(0, index);
            suffix = filePath.substring(index);
        }

        String bakFilePath = path + "_zendeno" + suffix;
        return new File(bakFilePath);
    }

    protected void restoreOriginal()
    {
        documentBuilder.restore();
        session.markFailed(documentBuilder.getName());
    }

    protected boolean loadConfig()
    {
        // Cleared first so that a failed read never leaves the tree of an earlier file in place.
        rootElement = null;

        Document doc = ConfigFileHelper.readDocument(configFile2, session);
        if (doc == null) return false;

        rootElement = doc.getRootElement();
        docType = doc.getDocType();

        return true;
    }

    protected boolean shouldOmitDeclaration()
    {
        return false;
    }

    protected boolean saveDocument()
    {
        // A JDOM element can belong to only one parent, so the root must be detached from its old
        // document before a new Document can take it.
        rootElement.detach();

        Document doc = new Document(rootElement);
        // The doctype is cloned for the same single-owner reason; when the file had none, the
        // output has no doctype.
        if (docType != null) doc.setDocType(docType.clone());

        File file = targetFile;
        // In test mode ".test" is appended to the full path, so "domain.xml" becomes
        // "domain.xml.test" and the real file stays untouched.
        if (FrontendApplication.isTestMode()) file = new File(file.getPath() + ".test");

        Format format = Format.getPrettyFormat();
        // Pretty-printed output; subclasses can drop the XML declaration by overriding
        // shouldOmitDeclaration.
        format.setOmitDeclaration(shouldOmitDeclaration());

        return ConfigFileHelper.writeDocument(file, doc, format, session);
    }

}
