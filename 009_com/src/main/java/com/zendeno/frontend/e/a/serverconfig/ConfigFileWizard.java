/*
 * Shared base for wizards that profile a server by changing one of its config files. init creates
 * the editor page that picks the input file. Subclasses then set configFile and backupFile, call
 * showModifyNotice for the summary preview, and later write the result. They write either a line
 * list or, through loadConfig and saveConfig, an XML tree held in configRoot and docType.
 * backupFile equals configFile when the file is edited in place and otherwise names a separate
 * copy, and the summary text changes to match.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.welneria.framework.io.StreamUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.XmlFileUtil;
import com.zendeno.frontend.appserver.setup.ServerWizard;
import com.zendeno.frontend.appserver.setup.WizardContext;
import com.zendeno.frontend.e.a.wizard.ConfigEditor;
import com.zendeno.frontend.e.a.wizard.SummaryStep;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;

public abstract class ConfigFileWizard extends ServerWizard {
    /**
     * Editor page that supplies the chosen file; created in init and cleared by revertChanges.
     */
    protected ConfigEditor pageEditor;

    /**
     * Input - the actual config file that is specified
     */
    protected File configFile;

    /**
     * Output - the generated config file to modify (modified in place or copied version, depending on config
     * file and app server type
     */
    protected File backupFile;
    /**
     * Starts as the "server on host" label shown on the summary page and is then replaced by the
     * name of the created session configuration.
     */
    protected String profilerCommand;

    /**
     * Root of the XML read by loadConfig; saveConfig requires it to be non-null.
     */
    protected Element configRoot;
    /**
     * Kept separately so that saveConfig can put the original DOCTYPE back.
     */
    protected DocType docType;

    public ConfigFileWizard(String mainTitle, Boolean longRunningJ2eeFlag) {
        super(mainTitle, longRunningJ2eeFlag);
    }

    public ConfigFileWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public void init(WizardContext context) {
        super.init(context);
        // Created right after super.init so that subclasses listing pageEditor in their pages
        // array find it set.
        pageEditor = createEditor(context);
    }

    /**
     * Hook for subclasses that need a different editor page.
     */
    protected ConfigEditor createEditor(WizardContext context) {
        return new ConfigEditor(context, this);
    }

    public abstract String[] getConfigFiles();

    public abstract String getDefaultConfigFile();

    protected void backupConfigFile() {
        // Nothing is copied until a subclass has chosen the output file.
        if (backupFile == null)
            return;
        // The local name shadows the field: the field is the file being copied, and the local is
        // the destination from getBackupFile.
        File backupFile = getBackupFile(this.backupFile);
        try {
            StreamUtil.copyFile(this.backupFile, backupFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void showModifyNotice()  {
        DefaultStyledDocument document = new DefaultStyledDocument();
        addIntro(document);
        addLabel(document, FrontendMessages.getMessage("appserver.config.file.label"), 1);
        addText(document, configFile.toString(), SummaryStep.boldAttributes);
        // The same file means in-place editing; otherwise the user is told to rename the generated
        // copy, e.g. domain_zendeno.xml to domain.xml.
        if (backupFile.equals(configFile))
            addNotice(document, FrontendMessages.getHtml("appserver.modify.config.handler.notice",
                    "<p>The config file will be modified to allow for profiling. " +
                    "<b>Your original config file will be backed up in the same directory.</b></p>"));
        else {
            addNotice(document,
                    FrontendMessages.buildHtml("appserver.modify.config.handler.rename.notice",
                        "<p>A config file named <b>{0,comment:file name}</b> will be created in the same directory as the original file." +
                        " <b>To enable profiling, you must rename {0,comment:file name} to {1,comment:file name}.</b></p>" +
                        "<p><b>Make sure to back up the original config file. You will need it to switch off profiling.</b></p>").
                    format(backupFile.getName(), configFile.getName()));
        }
        // Hook, empty by default, through which subclasses add text before the command.
        addExtraNotice(document);
        // isBackupNoticeNeeded lets each subclass decide whether addCommand shows its backup
        // notice.
        addCommand(document, profilerCommand, isBackupNoticeNeeded());
        summaryPage.showDocument(document);
    }

    protected boolean isBackupNoticeNeeded() {
        return true;
    }

    protected void addExtraNotice(DefaultStyledDocument document) {
    }

    /**
     * Inserts "_zendeno" before the last dot of the whole path, e.g. "domain.xml" becomes
     * "domain_zendeno.xml" and "run" becomes "run_zendeno".
     */
    protected File getProfilingFile(File configFile) {
        String path = configFile.toString();
        // Only the last dot counts, so "a.b.xml" becomes "a.b_zendeno.xml".
        int i = path.lastIndexOf('.');
        String prefix, suffix;
        if (i == -1) {
            prefix = path;
            suffix = "";
        } else {
            prefix = path.substring(0, i);
            suffix = path.substring(i);
        }

        String profilingPath = prefix + "_zendeno" + suffix;
        return new File(profilingPath);
    }

    protected void revertChanges() {
        // Clears the editor's choice and passes its page name to wizardFrame.setStatus.
        pageEditor.reset();
        wizardFrame.setStatus(pageEditor.getName());
    }

    protected boolean loadConfig() {
        // Cleared first so that a failed load leaves no root from an earlier file.
        configRoot = null;
        // A null document is treated as a failed load.
        Document doc = XmlFileUtil.load(configFile, wizardFrame);
        if (doc != null) {
            configRoot = doc.getRootElement();
            docType = doc.getDocType();
            return true;
        }
        return false;
    }

    protected boolean saveConfig() {
        // A JDOM element can have only one parent, so the root is detached from its old document
        // before the new one adopts it.
        configRoot.detach();
        Document doc = new Document(configRoot);
        if (docType != null)
            doc.setDocType(docType.clone());
        File saveFile = backupFile;
        if (FrontendApplication.isTestMode())
            saveFile = new File(saveFile.getPath() + ".test");
        Format format = Format.getPrettyFormat();
        // Subclasses may override omitsDeclaration to drop the XML declaration line.
        format.setOmitDeclaration(omitsDeclaration());
        return XmlFileUtil.save(saveFile, doc, format, wizardFrame);
    }

    protected boolean omitsDeclaration() {
        return false;
    }
}
