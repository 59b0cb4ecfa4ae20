package com.zendeno.frontend.integration.server;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.wizard.ConfigFileStep;
import com.zendeno.frontend.integration.wizard.IntegrationSummaryStep;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A server integration that adds the profiling agent to an XML config file of the server instead
 * of a start command. The config file is located by {@link #fileStep}; its tree is read into
 * {@link #rootElement}, modified by the subclass and written to {@link #resolvedFile}.
 */
public abstract class ServerConfigStep extends ServerStep
{
    protected ConfigFileStep fileStep;

    /** The config file the user chose. */
    protected File configFile;
    /** The file the modified config is written to, see {@link #resolveFile(File)}. */
    protected File resolvedFile;

    protected Element rootElement;
    protected DocType docType;

    protected ServerConfigStep(String name)
    {
        super(name);
    }

    /**
     * The name of the config file as shown to the user, e.g. "server.xml".
     */
    public abstract String getConfigFileName();

    /**
     * All names the config file may have.
     */
    public abstract String[] getConfigFileNames();

    protected abstract ConfigFileStep createStep(IntegrationWizard wizard);

    /**
     * The file that receives the modified config. By default a copy next to the chosen file, with
     * "_zendeno" before the extension ("domain.xml" gives "domain_zendeno.xml"), so the original
     * stays untouched; integrations that edit in place return the file itself.
     */
    protected File resolveFile(File configFile)
    {
        String path = configFile.getPath();
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar) ? new File(path.substring(0, dot) + "_zendeno" + path.substring(dot))
                : new File(path + "_zendeno");
    }

    @Override
    public void init(IntegrationWizard wizard)
    {
        super.init(wizard);
        fileStep = createStep(wizard);
        resetState();
        steps = new IntegrationStep[] {
                defaultStep,
                nameStep,
                stepFor(configNameStep),
                wrapperStep,
                fileStep,
                stepFor(locateStep),
                serverStep,
                sessionStep
        };
    }

    /**
     * Reads the chosen config file. Tells the user and returns false if it cannot be read.
     */
    protected boolean isFileValid()
    {
        if (configFile == null || !configFile.isFile()) {
            DialogUtil.showMessage(parentWindow, dialogTitle, "The file " + configFile + " does not exist.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return loadConfig();
    }

    /**
     * Forgets the read config, so nothing stale is written later.
     */
    protected void resetState()
    {
        rootElement = null;
        docType = null;
    }

    /**
     * Reads the chosen file again, so the modifications start from its current content.
     */
    protected void refreshFields()
    {
        configFile = fileStep.getFile();
        if (configFile != null) {
            resolvedFile = resolveFile(configFile);
            loadConfig();
        }
    }

    private boolean loadConfig()
    {
        resetState();
        try {
            Document document = new SAXBuilder().build(configFile);
            rootElement = document.getRootElement();
            docType = document.getDocType();
            return true;
        } catch (JDOMException | IOException e) {
            DialogUtil.showMessage(parentWindow, dialogTitle, "The file " + configFile + " could not be read:\n" + e.getMessage(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Writes the modified config to the resolved file. When that is the chosen file itself, the
     * original is first copied to a ".bak" file next to it. Returns false after telling the user
     * if the config cannot be written.
     */
    protected boolean isWebSphereConfigValid()
    {
        if (rootElement == null) {
            return false;
        }
        try {
            if (resolvedFile.getAbsoluteFile().equals(configFile.getAbsoluteFile())) {
                File backupFile = new File(configFile.getPath() + ".bak");
                if (!backupFile.exists()) {
                    Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            // an element belongs to one document only, so the tree is detached before it is saved
            Document document = new Document(rootElement.detach());
            if (docType != null) {
                document.setDocType(docType.clone());
            }
            try (OutputStream out = Files.newOutputStream(resolvedFile.toPath())) {
                new XMLOutputter(Format.getPrettyFormat()).output(document, out);
            }
            return true;
        } catch (IOException e) {
            DialogUtil.showMessage(parentWindow, dialogTitle, "The file " + resolvedFile + " could not be written:\n" + e.getMessage(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    @Override
    protected void updateDisplay()
    {
        if (configFile == null) {
            super.updateDisplay();
            return;
        }
        DefaultStyledDocument document = new DefaultStyledDocument();
        appendText(document, "The config file\n", IntegrationSummaryStep.PLAIN_STYLE);
        appendText(document, configFile + "\n\n", IntegrationSummaryStep.BOLD_STYLE);
        if (resolvedFile != null && !resolvedFile.getAbsoluteFile().equals(configFile.getAbsoluteFile())) {
            appendText(document, "is copied to\n", IntegrationSummaryStep.PLAIN_STYLE);
            appendText(document, resolvedFile + "\n\n", IntegrationSummaryStep.BOLD_STYLE);
            appendText(document, "and the copy gets the JVM argument\n", IntegrationSummaryStep.PLAIN_STYLE);
        } else {
            appendText(document, "is backed up and gets the JVM argument\n", IntegrationSummaryStep.PLAIN_STYLE);
        }
        appendText(document, getJvmArguments() + "\n\n", IntegrationSummaryStep.MONO_STYLE);
        appendText(document, "A session named \"" + sessionName + "\" will be created.", IntegrationSummaryStep.PLAIN_STYLE);
        serverStep.showDocument(document);
    }
}
