/*
 * A wizard page that asks for the installation directory on the remote machine and offers two
 * agent download rows. initComponents prefills the directory field from the wizard's platform.
 * validate blocks the page while the field is blank, and getInstallDir hands back the trimmed
 * text. buildPanel fills its explanation with the platform's description and default directory.
 * Each download row pairs a hyperlink, which opens the URL, with a button that copies the same URL
 * to the clipboard. Both initComponents and buildPanel dereference getWizard().createSidebar()
 * without a null check, so this page expects a platform to be set.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.BaselineComponentWrapper;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.undo.BasePanel;
import com.welneria.framework.license.LicenseMessages;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.docker.AgentDeployer;
import com.zendeno.probe.Platform;

import java.awt.BorderLayout;
import java.awt.Toolkit;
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
 * Wizard page that asks for the ZendeNo installation directory on the remote machine and offers
 * links for downloading the agent.
 */
public class ScriptSettings extends ConfigFileUtil {

  /**
   * Component names are public constants so the widgets can be looked up by name.
   */
  public static final String installDirName = "installDir";

  public static final String directDownloadButtonName = "directDownloadButton";
  public static final String allDownloadsButtonName = "allDownloadsButton";

  private final static String className = ScriptSettings.class.getName();
  private JTextField installDirField;

  public ScriptSettings(IntegrationWizard wizard) {
    super(wizard, className);
    setUp();
  }


  /**
   * Trimmed, so "  /opt/x " yields "/opt/x" and a blank field yields "".
   */
  public String getInstallDir() {
    return installDirField.getText().trim();
  }

  @Override
  public boolean validate() {
    // Whitespace-only input counts as empty. The error is shown against the field and false keeps
    // the wizard on this page.
    if (installDirField.getText().trim().length() == 0) {
      showError(FrontendMessages.getMessage("enter.zendeno.installation.directory.alert"), installDirField);
      return false;
    }
    return true;
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("remote.installation.directory.index.label");
  }

  @Override
  protected String getHeading() {
    return FrontendMessages.getMessage("specify.remote.installation.dir.label");
  }


  @Override
  protected void initComponents() {
    super.initComponents();
    installDirField = new BasePanel();
    installDirField.setName(installDirName);
    // Prefills the field with the platform's applicationsDir().
    installDirField.setText(getWizard().createSidebar().applicationsDir());
  }

  @Override
  public JPanel buildPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

    Platform platform = getWizard().createSidebar();
    // buildText supplies fallback text. {0} becomes platform.describe() and {1} becomes
    // platform.defaultInstallDir().
    panel.add(new MessageLabel(FrontendMessages.buildText("integration.installation.dir", "The profiling agent must be available on the remote {0} machine.\n\nPlease specify the ZendeNo installation directory  on the remote machine, for example \"{1}\".").format(platform.describe(), platform.defaultInstallDir())), "spanx, growx, wrap para");
    panel.add(new JLabel(FrontendMessages.getMessage("remote.installation.directory.label")));
    panel.add(installDirField, "growx, wrap 2*para");

    panel.add(new MessageLabel(FrontendMessages.getText("integration.agent.archive", "If ZendeNo is not installed, you can download the profiling agent and extract it on the remote machine in the above directory.")), "spanx, growx, wrap unrel");

    // The direct link's URL depends on the platform and on getWizard().isJvmPageReady().
    addDownloadLink(panel, directDownloadButtonName, FrontendMessages.getMessage("direct.download.action"), AgentDeployer.agentDownloadUrl(platform, getWizard().isJvmPageReady()));

    panel.add(new MessageLabel(FrontendMessages.getMessage("agent.download.label")), "spanx, growx");

    // The overview row always points at FrontendApplication.AGENT_URL in external form.
    addDownloadLink(panel, allDownloadsButtonName, FrontendMessages.getMessage("download.overview.action"), FrontendApplication.AGENT_URL.toExternalForm());

    return panel;
  }

  /**
   * Builds one row: a named hyperlink held by a BaselineComponentWrapper, followed by a copy
   * button. The link and the button capture the same url string.
   */
  private void addDownloadLink(JPanel panel, String name, String text, String url) {
    HyperlinkButton downloadButton = new HyperlinkButton(text, e -> openUrl(url));
    downloadButton.setName(name);
    // The wrapper's getComponent returns the link, and the link sits at the start of the wrapper's
    // BorderLayout.
    JPanel baseLine = new BaselineComponentWrapper() {
      @Override
      protected JComponent getComponent() {
        return downloadButton;
      }
    };
    baseLine.setLayout(new BorderLayout());
    baseLine.add(downloadButton, BorderLayout.LINE_START);

    // "split" keeps the copy button in the link's cell row. "sgx download" puts both link wrappers
    // in one size group, so the copy buttons of the two rows line up.
    panel.add(baseLine, "spanx, split, sgx download");
    JButton copyToClipboardButton = new JButton(LicenseMessages.getMessage("copy.url.to.clipboard.action"));
    copyToClipboardButton.addActionListener(e -> copyToClipboard(url));
    // "wrap para" ends the row with a paragraph gap before the next label.
    panel.add(copyToClipboardButton, "wrap para");
  }

  private void copyToClipboard(String text) {
    // The StringSelection is passed as both the contents and the clipboard owner.
    StringSelection selection = new StringSelection(text);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }

  /**
   * The string is parsed as a URL before Util.showUrl opens it. A MalformedURLException only
   * prints a stack trace, and nothing opens.
   */
  private void openUrl(String url) {
    try {
      Util.showUrl(new URL(url));
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }
}
