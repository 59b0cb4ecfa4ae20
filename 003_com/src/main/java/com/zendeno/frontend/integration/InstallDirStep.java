/*
 * Builds the wizard page where the user enters the ZendeNo install directory on a remote machine,
 * prefilled from that machine's known value. createContent lays out the field made in
 * createComponents, with an explanation and two download rows. Each row has a hyperlink that opens
 * a URL and a button that copies the same URL to the system clipboard. validateInput rejects a
 * blank entry, and getInstallDir returns the trimmed text.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.ComponentWrapperPanel;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.MultilineLabel;
import com.welneria.framework.gui.text.ExtTextField;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.docker.AgentInstaller;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.platform.RemoteMachine;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for the ZendeNo installation directory on the remote machine. It must only be used when
 * getRemoteServer() is not null, because createComponents() and createContent() dereference it.
 */
public class InstallDirStep extends WizardScreen {
    /**
     * Names given with setName to the install dir field and the two hyperlink buttons; as public
     * constants they can be read outside the class.
     */
    public static final String INSTALL_DIR_FIELD = "installDir";
    public static final String DIRECT_DOWNLOAD_BUTTON = "directDownloadButton";
    public static final String ALL_DOWNLOADS_BUTTON = "allDownloadsButton";

    private static final String CLASS_NAME = InstallDirStep.class.getName();

    private JTextField installDirField;

    public InstallDirStep(SetupWizard wizard) {
        super(wizard, CLASS_NAME);
        init();
    }

    public String getInstallDir() {
        // Uses the same trim as validateInput, so a value that passed validation is never empty
        // here.
        return installDirField.getText().trim();
    }

    @Override
    public boolean validateInput() {
        // A field holding only whitespace counts as empty, e.g. "   " trims to "" and the alert is
        // shown against the field.
        if (installDirField.getText().trim().isEmpty()) {
            showError(FrontendMessages.getMessage("enter.zendeno.installation.directory.alert"), installDirField);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("remote.installation.directory.index.label");
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("specify.remote.installation.dir.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        installDirField = new ExtTextField();
        installDirField.setName(INSTALL_DIR_FIELD);
        // Starts with the install dir already stored for the remote machine.
        installDirField.setText(getWizard().getRemoteServer().getInstallDir());
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        RemoteMachine remoteServer = getWizard().getRemoteServer();
        // {0} is replaced by the remote platform name and {1} by an example directory for that
        // platform.
        panel.add(new MultilineLabel(FrontendMessages.buildText("integration.installation.dir", "The profiling agent must be available on the remote {0} machine.\n\nPlease specify the ZendeNo installation directory on the remote machine, for example \"{1}\".").format(remoteServer.getPlatformName(), remoteServer.getExampleInstallDir())), "spanx, growx, wrap para");
        panel.add(new JLabel(FrontendMessages.getMessage("remote.installation.directory.label")));
        panel.add(installDirField, "growx, wrap 2*para");
        panel.add(new MultilineLabel(FrontendMessages.getText("integration.agent.archive", "If ZendeNo is not installed, you can download the profiling agent and extract it on the remote machine in the above directory.")), "spanx, growx, wrap unrel");
        // The direct link uses the agent archive URL that AgentInstaller picks for this machine,
        // which also depends on whether the wizard has a JVM page.
        addDownloadLink(panel, DIRECT_DOWNLOAD_BUTTON, FrontendMessages.getMessage("direct.download.action"), AgentInstaller.agentDownloadUrl(remoteServer, getWizard().hasJvmPage()));
        panel.add(new MultilineLabel(FrontendMessages.getMessage("agent.download.label")), "spanx, growx");
        addDownloadLink(panel, ALL_DOWNLOADS_BUTTON, FrontendMessages.getMessage("download.overview.action"), FrontendApplication.DOWNLOAD_OVERVIEW_URL.toExternalForm());
        return panel;
    }

    /**
     * Adds one row: a link that opens url, then a button that copies url. The shared sgx group
     * "download" gives the link cells of both rows the same width, so the two copy buttons line
     * up.
     */
    private void addDownloadLink(JPanel panel, String name, String labelText, String url) {
        HyperlinkButton directLink = new HyperlinkButton(labelText, e -> openUrl(url));
        directLink.setName(name);
        JPanel linkPanel = new ComponentWrapperPanel() {
            @Override
            protected JComponent getWrappedComponent() {
                return directLink;
            }
        };
        linkPanel.setLayout(new BorderLayout());
        // BEFORE_LINE_BEGINS keeps the link at its preferred width at the leading edge, not
        // stretched across the cell.
        linkPanel.add(directLink, BorderLayout.BEFORE_LINE_BEGINS);
        panel.add(linkPanel, "spanx, split, sgx download");
        JButton copyButton = new JButton(Messages.getString("copy.url.to.clipboard.action"));
        copyButton.addActionListener(e -> copyToClipboard(url));
        panel.add(copyButton, "wrap para");
    }

    private void copyToClipboard(String url) {
        StringSelection transferable = new StringSelection(url);
        // StringSelection also implements ClipboardOwner, so the same object serves as contents
        // and owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, transferable);
    }

    private void openUrl(String url) {
        try {
            // The string is parsed to a URI and then to a URL before install4j's Util opens it; a
            // string that fails to parse is printed to stderr and nothing opens.
            Util.showUrl(new URI(url).toURL());
        } catch (MalformedURLException | URISyntaxException e1) {
            e1.printStackTrace();
        }
    }
}
