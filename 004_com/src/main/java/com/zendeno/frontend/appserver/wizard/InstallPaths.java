/*
 * Collects the remote installation directory for the profiling agent and offers links to download
 * the agent. initComponents creates the directory field prefilled from the remote target's app
 * root, and buildPanel lays it out under text that names the target and its default directory.
 * addDownloadLink adds each download link with a copy-to-clipboard button beside it. getInstallDir
 * and validateInput both read the field trimmed, so surrounding whitespace never reaches the
 * caller and whitespace-only input counts as empty.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.ComponentPanel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.text.HintTextFieldBase;
import com.welneria.framework.i18n.CommonMessages;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.docker.RemoteAttach;
import com.zendeno.platform.HostPlatform;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page asking for the ZendeNo installation directory on the remote machine. It also
 * offers links to download the agent when ZendeNo is not installed there.
 */
public class InstallPaths extends WizardPage {
    public static final String INSTALL_DIR_NAME = "installDir";
    public static final String DIRECT_DOWNLOAD_NAME = "directDownloadButton";
    public static final String ALL_DOWNLOADS_NAME = "allDownloadsButton";

    private static final String CLASS_NAME = InstallPaths.class.getName();

    private JTextField installDirField;

    public InstallPaths(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initialize();
    }

    public String getInstallDir() {
        return installDirField.getText().trim();
    }

    @Override
    public boolean validateInput() {
        // Trimming first means input such as "   " is rejected just like an empty field; the error
        // is shown against installDirField and false is returned.
        if (installDirField.getText().trim().length() == 0) {
            showValidationError(FrontendMessages.getMessage("enter.zendeno.installation.directory.alert"), installDirField);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("remote.installation.directory.index.label");
    }

    @Override
    protected String getAppserverSettings() {
        return FrontendMessages.getMessage("specify.remote.installation.dir.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        installDirField = new HintTextFieldBase();
        installDirField.setName(INSTALL_DIR_NAME);
        // getAppRoot is called directly on getRemoteTarget(), so a remote target must already be
        // set when this page's components are created.
        installDirField.setText(getWizard().getRemoteTarget().getAppRoot());
    }

    @Override
    public JPanel buildPanel() {
        // MigLayout with two columns, a label and a growing field; plain "wrap" starts a new row
        // after every two cells, and rows added with spanx take the full width.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));


        // The one target fills both placeholders: {0} becomes its display name and {1} its default
        // install directory, shown as the example path.
        HostPlatform target = getWizard().getRemoteTarget();
        panel.add(new MultiLineLabel(FrontendMessages.buildText("integration.installation.dir",
                "The profiling agent must be available on the remote {0} machine.\n\nPlease specify the ZendeNo installation directory " +
                " on the remote machine, for example \"{1}\".").format(target.getDisplayName(), target.getDefaultInstallDir())),
                "spanx, growx, wrap para");
        panel.add(new JLabel(FrontendMessages.getMessage("remote.installation.directory.label")));
        panel.add(installDirField, "growx, wrap 2*para");

        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.agent.archive", "If ZendeNo is not installed, you can download the profiling agent and extract it on the remote machine in the above directory.")),
                "spanx, growx, wrap unrel");
        // The direct download URL depends on the target platform and on whether the wizard's JVM
        // screen is active.
        addDownloadLink(panel, DIRECT_DOWNLOAD_NAME, FrontendMessages.getMessage("direct.download.action"),
                RemoteAttach.agentDownloadUrl(target, getWizard().isJvmScreenActive()));

        panel.add(new MultiLineLabel(FrontendMessages.getMessage("agent.download.label")), "spanx, growx");
        addDownloadLink(panel, ALL_DOWNLOADS_NAME, FrontendMessages.getMessage("download.overview.action"),
                FrontendApplication.DOWNLOAD_OVERVIEW_URL.toExternalForm());

        return panel;
    }

    /**
     * Adds one row whose hyperlink opens url and whose button copies that same url. The link is
     * wrapped in a ComponentPanel whose main component is the link, and BEFORE_LINE_BEGINS keeps
     * it at the leading edge instead of stretching it. "split" puts the copy button in the same
     * cell, and the shared "sgx download" size group gives both link panels one width, so the two
     * copy buttons line up.
     */
    private void addDownloadLink(JPanel panel, String name, String linkText, String url) {
        HyperlinkButton link = new HyperlinkButton(linkText, event -> openUrl(url));
        link.setName(name);

        JPanel p = new ComponentPanel() {
            @Override
            protected JComponent getMainComponent() {
                return link;
            }
        };
        p.setLayout(new BorderLayout());
        p.add(link, BorderLayout.BEFORE_LINE_BEGINS);
        panel.add(p, "spanx, split, sgx download");

        JButton copyLinkButton = new JButton(CommonMessages.getMessage("copy.url.to.clipboard.action"));
        copyLinkButton.addActionListener(event -> copyToClipboard(url));
        panel.add(copyLinkButton, "wrap para");
    }

    private void copyToClipboard(String url) {
        StringSelection selection = new StringSelection(url);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // StringSelection implements ClipboardOwner, so the same object serves as both the
        // contents and the owner.
        clipboard.setContents(selection, selection);
    }

    private void openUrl(String url) {
        // A url that is not well-formed only prints a stack trace; nothing opens and no message
        // reaches the user.
        try {
            Util.showUrl(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
