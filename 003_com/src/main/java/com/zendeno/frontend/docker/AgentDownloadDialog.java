/*
 * Dialog shown when the agent download fails. It displays the error, the target machine and a
 * download link built from the archive name, and lets the user pick the downloaded archive. show()
 * returns the chosen file, or null when canceled. OK is refused while no file has been picked.
 * createContent places pathField and browseButton, so createComponents must have created them
 * first.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.ScalableIcon;
import com.welneria.framework.gui.UrlLabel;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AttachMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.platform.RemoteMachine;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AgentDownloadDialog extends BaseDialog {
    private static final ScalableIcon errorIcon = IconLoader.loadIcon("error.svg", 48);

    private String errorMessage;
    private final RemoteMachine agentInfo;
    private final String archiveName;

    private JButton copyUrlButton;
    private JTextField pathField;
    private JButton browseButton;
    private UrlLabel urlField;

    /**
     * After the dialog closes and is disposed, the path field is read. It is read-only and filled
     * only from the chooser, so the result is the selected file's absolute path.
     */
    public static File show(Window parent, String errorMessage, RemoteMachine agentInfo, String archiveName) {
        AgentDownloadDialog dialog = new AgentDownloadDialog(parent, errorMessage, agentInfo, archiveName);
        dialog.setVisible(true);
        dialog.dispose();
        if (dialog.isCanceled())
            return null;
        else
            return new File(dialog.pathField.getText());
    }

    private AgentDownloadDialog(Window parent, String errorMessage, RemoteMachine agentInfo, String archiveName) {
        super(parent);
        this.errorMessage = errorMessage;
        this.agentInfo = agentInfo;
        this.archiveName = archiveName;

        initDialog();
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("manual.agent.download.required.title");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]para[grow]"));

        StringBuilder sb = new StringBuilder();
        // The message is HTML: a bold heading, the error text, then the manual-download hint with
        // the machine description in bold.
        sb.append("<b>").append(FrontendMessages.getMessage("agent.download.failed.label")).append("</b><br/><br/>");
        sb.append(AttachMessages.getString("the.error.message.is.0", new Object[]{errorMessage})).append("<br/><br/>");
        sb.append(FrontendMessages.getMessage("manual.agent.download.label", new Object[]{"<b>" + agentInfo.toString() + "</b>"}));
        panel.add(new JLabel(errorIcon), "aligny top, spany");
        panel.add(new MultiLineLabel(sb.toString()), "w 100, gaptop unrel, growx, wrap para");

        String downloadUrl = downloadUrl();
        urlField = new UrlLabel(downloadUrl);
        panel.add(urlField, "skip, alignx 50%, wrap para, gapright para");

        panel.add(new MultiLineLabel(FrontendMessages.getMessage("locate.agent.archive.label")), "skip, growx");
        panel.add(createArchiveRow(), "skip, growx, wrap para");

        panel.add(new HintLabel(FrontendMessages.getMessage("manual.agent.cache.label")), "w 100, skip, growx, wrap para");

        return panel;
    }

    private JPanel createArchiveRow() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]0[]"));
        panel.add(pathField, "grow");
        panel.add(browseButton);

        return panel;
    }

    private String downloadUrl() {
        // The link label shows the archive name appended to a fixed download location.
        return "https://download.vendor.example/zendeno/" + archiveName;
    }

    @Override
    protected int getPreferredWidth() {
        return -550;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        copyUrlButton = new JButton(Messages.getString("copy.url.to.clipboard.action"));
        pathField = new JTextField();
        // Not editable, so a path can only come from the browse button.
        pathField.setEditable(false);
        browseButton = ButtonFactory.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        copyUrlButton.addActionListener(event -> urlField.copyToClipboard());
        browseButton.addActionListener(event -> {
            FileChooser fileChooser = FileChooser.create().parent(AgentDownloadDialog.this).title(FrontendMessages.getMessage("choose.downloaded.agent.file.title"));
            // The filter uses the text from the last dot, so "agent.tar.gz" allows ".gz" files.
            fileChooser.addFileFilter(new MultiFileFilter(new String[]{archiveName.substring(archiveName.lastIndexOf("."))},
                    FrontendMessages.getMessage("agent.archives.label")));

            if (fileChooser.select()) {
                File selectedFile = fileChooser.getSelectedFile();
                pathField.setText(selectedFile.getAbsolutePath());
            }
        });
    }

    @Override
    protected void addButtons(JPanel buttonPanel) {
        super.addButtons(buttonPanel);
        buttonPanel.add(copyUrlButton, "tag ok, sgy buttons");
    }

    @Override
    protected void okPressed() {
        // With no file chosen, an alert is shown and the dialog stays open.
        if (pathField.getText().isEmpty()) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("locate.agent.archive.first.alert"), null, 2);
        } else
            super.okPressed();
    }
}
