/*
 * Shows the fallback prompt after an agent download has failed. It shows the error, the agent
 * version and a download link, and lets the user pick the archive they fetched by hand.
 * locateAgentArchive builds the dialog, shows it, disposes it and then reads the chosen path from
 * the dialog's field. The overridden hooks share the component fields: createComponents creates
 * the path field and the buttons, and createMainComponent, createArchiveRow, addListeners and
 * addButtons then use them, so that hook has to run first.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.UrlLabel;
import com.welneria.framework.gui.WrappingLabel;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AttachMessages;
import com.zendeno.common.ProfilerRegistry;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AgentDownloadDialog extends OkCancelDialog {
    private static final Icon ERROR_ICON = IconLoader.loadIcon("error_48.png");

    private String errorMessage;
    private final ProfilerRegistry agentVersion;
    private final String archiveName;
    private JButton copyUrlButton;
    private JTextField archivePathField;
    private JButton browseButton;
    private UrlLabel urlField;

    /**
     * The outcome is read as soon as setVisible returns, so this relies on the dialog blocking
     * until it is closed. It returns null on cancel, and otherwise a File for the path field's
     * text, which doOk keeps from being empty.
     */
    public static File locateAgentArchive(Window parent, String errorMessage, ProfilerRegistry agentVersion, String archiveName) {
        AgentDownloadDialog agentDownloadDialog = new AgentDownloadDialog(parent, errorMessage, agentVersion, archiveName);
        agentDownloadDialog.setVisible(true);
        agentDownloadDialog.dispose();
        if (agentDownloadDialog.isCanceled()) {
            return null;
        } else {
            return new File(agentDownloadDialog.archivePathField.getText());
        }
    }

    private AgentDownloadDialog(Window parent, String errorMessage, ProfilerRegistry agentVersion, String archiveName) {
        super(parent);
        
        // These are assigned before setupDialog runs, so any overridden hook that it calls already
        // sees errorMessage, agentVersion and archiveName.
        this.errorMessage = errorMessage;
        this.agentVersion = agentVersion;
        this.archiveName = archiveName;

        setupDialog();
    }

    @Override
    protected String getDialogTitle2() {
        return FrontendMessages.getMessage("manual.agent.download.required.title");
    }

    @Override
    protected JComponent createMainComponent() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));

        // Builds HTML for the WrappingLabel: a bold failure heading, then the error message, then
        // the manual-download text with the agent version inserted in bold.
        StringBuilder sb = new StringBuilder();
        sb.append("<b>");
        sb.append(FrontendMessages.getMessage("agent.download.failed.label"));
        sb.append("</b><br/><br/>");
        sb.append(AttachMessages.getString("the.error.message.is.0", new Object[]{errorMessage}));
        sb.append("<br/><br/>");
        sb.append(FrontendMessages.getMessage("manual.agent.download.label", new Object[]{"<b>" + agentVersion.toString() + "</b>"}));

        // The icon spans every row of the first column, so each later component uses skip to land
        // in the second column, which is the growing one.
        mainPanel.add(new JLabel(ERROR_ICON), "aligny top, spany");
        mainPanel.add(new WrappingLabel(sb.toString()), "w 100, gaptop unrel, growx, wrap para");

        // The link is a fixed base address with archiveName appended, so archiveName also serves
        // as the file name on the download server.
        String url = getDownloadUrl();
        urlField = new UrlLabel(url);
        mainPanel.add(urlField, "skip, alignx 50%, wrap para, gapright para");

        mainPanel.add(new WrappingLabel(FrontendMessages.getMessage("locate.agent.archive.label")), "skip, growx");
        mainPanel.add(createArchiveRow(), "skip, growx, wrap para");
        mainPanel.add(new HintLabel(FrontendMessages.getMessage("manual.agent.cache.label")), "w 100, skip, growx, wrap para");

        return mainPanel;
    }

    private JPanel createArchiveRow() {
        JPanel archiveRow = new JPanel(new MigLayout("insets 0", "[grow]0[]"));
        // The path field takes the growing column and the browse button keeps its preferred width,
        // with no gap between them.
        archiveRow.add(archivePathField, "grow");
        archiveRow.add(browseButton);
        return archiveRow;
    }

    private String getDownloadUrl() {
        return "https://download.vendor.example/profiler/" + archiveName;
    }

    @Override
    protected int getContentWidth() {
        return -550;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        copyUrlButton = new JButton(ActionLabels.getLabel("copy.url.to.clipboard.action"));
        archivePathField = new JTextField();
        // The field is read-only, so a path can only get there through the file chooser in
        // addListeners.
        archivePathField.setEditable(false);

        browseButton = ButtonFactory.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        copyUrlButton.addActionListener(e -> urlField.copyToClipboard());
        browseButton.addActionListener(e -> {
            // The filter suffix is everything from the first dot of archiveName. For example,
            // "agent_linux.tar.gz" gives ".tar.gz".
            String suffix = archiveName.substring(archiveName.indexOf("."));
            FileChooser fileChooser = FileChooser.create()
                    .parent(this)
                    .title(FrontendMessages.getMessage("choose.downloaded.agent.file.title"))
                    .addFileFilter(new MultiFileFilter(new String[]{suffix}, FrontendMessages.getMessage("agent.archives.label")));

            // Only a confirmed selection replaces the path; if the chooser is cancelled, any
            // earlier choice is kept.
            if (fileChooser.select()) {
                File selectedFile = fileChooser.getSelectedFile();
                archivePathField.setText(selectedFile.getAbsolutePath());
            }
        });
    }

    @Override
    protected void addButtons(JPanel buttonPanel) {
        super.addButtons(buttonPanel);
        // The copy button is placed after the buttons that the superclass adds, tagged like an OK
        // button and sized with them through the shared sgy group.
        buttonPanel.add(copyUrlButton, "tag ok, sgy buttons");
    }

    @Override
    protected void doOk() {
        // While no archive has been chosen, OK only shows an alert and skips super.doOk, so
        // locateAgentArchive cannot return a File built from an empty path.
        if (archivePathField.getText().isEmpty()) {
            com.zendeno.frontend.Resources.showMessage(this, FrontendMessages.getMessage("locate.agent.archive.first.alert"), null, 2);
        } else {
            super.doOk();
        }
    }
}
