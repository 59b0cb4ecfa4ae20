/*
 * Wizard page that asks for the profiling agent's directory on the remote machine and can also
 * copy the agent archive into a local output directory. When the user moves on, validateSelection
 * checks the fields. If archive creation is checked, validateArchive asks on the spot about a
 * missing download and about overwriting an existing file. It then queues a task on the wizard
 * panel that downloads the archive if needed and copies it. The Platform returned by
 * getWizard().hideOverlay() drives the help text, the default directory and which agent file is
 * used. The browse button goes through actionPerformed to chooseOutputDir, which keeps the last
 * chosen directory in a static field.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.wizard.Task;
import com.welneria.framework.wizard.WizardHeader;
import com.welneria.framework.wizard.WizardPanel;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.remote2.RemoteAgentInstaller;
import com.zendeno.platform.Platform;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Page for the remote ZendeNo directory. It can optionally write an archive with the profiling
 * agent to a local output directory.
 */
public class InstallSetup extends WizardPage {
    /**
     * Names given to the three input components with setName in createComponents.
     */
    public static final String INSTALL_DIR_NAME = "installDir";
    public static final String CREATE_ARCHIVE_NAME = "createArchive";
    public static final String ARCHIVE_PATH_NAME = "archivePath";

    private static final String CLASS_NAME = InstallSetup.class.getName();

    /**
     * Static, so every InstallSetup instance shares it. It stays null until chooseOutputDir first
     * runs and afterwards holds the chooser's last result, which may be null.
     */
    private static File lastOutputDir = null;

    private JTextField installDirField;
    private JCheckBox createArchiveBox;
    private JTextField archiveDirField;
    private JButton browseButton;

    public InstallSetup(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initialize();
    }

    /**
     * The text is trimmed, so a whitespace-only entry comes back empty, which validateSelection
     * rejects.
     */
    public String getInstallDir() {
        return installDirField.getText().trim();
    }

    public boolean isCreateArchive() {
        return createArchiveBox.isSelected();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only browse-button events are handled here; any other source, such as the wizard's own
        // buttons, goes to the superclass.
        if (e.getSource() == browseButton) {
            chooseOutputDir();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public boolean validateSelection() {
        // A field of only spaces counts as empty because of trim; showError gets a description of
        // the missing input and the field it refers to.
        if (installDirField.getText().trim().length() == 0) {
            showError(
                    "installation directory of ZendeNo or" +
                            " the agent archive on the remote machine",
                    installDirField
            );
            return false;
        }

        // The archive checks run only while the checkbox is selected. validateArchive also queues
        // the copy task, so it has to be the last check before returning true.
        if (createArchiveBox.isSelected() && !validateArchive()) {
            return false;
        }

        return true;
    }

    private boolean validateArchive() {
        if (archiveDirField.getText().trim().length() == 0) {
            showError(
                    "output directory for the agent archive", archiveDirField
            );
            return false;
        }

        // The agent file is chosen by target platform and by the wizard's isJvmSelected flag. If
        // it is not yet a regular file on disk it must be downloaded, and that choice is fixed
        // here for the queued task.
        final Platform targetPlatform = getWizard().hideOverlay();
        final File agentFile = RemoteAgentInstaller.agentFile(targetPlatform, getWizard().isJvmSelected());
        final boolean downloadNeeded = !agentFile.isFile();

        if (downloadNeeded) {
            YesNo confirmed = IconLoader.showEnumOption(
                    this,
                    "Confirm download of agent archive",
                    "The required agent archive for " +
                            targetPlatform.getDescription() +
                            " has not been downloaded yet.\n\n" +
                            "Do you want to download them now?",
                    YesNo.YES, YesNo.NO,
                    JOptionPane.QUESTION_MESSAGE
            );
            // Declining the download returns false, so the page stays open and no task is queued.
            if (!confirmed.isYes()) {
                return false;
            }
        }

        // The directory is created while validating, before the overwrite question, so it exists
        // even if the user then declines.
        final File outputDir = new File(archiveDirField.getText().trim());
        // the result is ignored, a failure shows up when the archive is copied
        //noinspection ResultOfMethodCallIgnored
        outputDir.mkdirs();

        // The copy keeps the agent file's own name, so the overwrite check looks for that name
        // inside the output directory.
        final File targetAgentFile = new File(outputDir, agentFile.getName());
        if (targetAgentFile.exists()) {
            YesNo confirmed = IconLoader.showEnumOption(
                    this,
                    "Confirm overwrite",
                    "The file\n\n" + targetAgentFile + "\n\n" +
                            "already exists. Do you want to overwrite it?",
                    YesNo.YES, YesNo.NO,
                    JOptionPane.QUESTION_MESSAGE
            );
            if (!confirmed.isYes()) {
                return false;
            }
        }

        // The copy runs later, when the wizard panel executes its queued tasks, not during
        // validation. Every failure path sets a detail text, uses the page name as message and
        // returns false. isCancellable returns false, so the task cannot be cancelled.
        getWizardPanel().addTask(new Task() {
            @Override
            public boolean execute(WizardPanel wizardPanel) {
                setProgress(0);

                try {
                    // downloadNeeded and agentFile are the values fixed during validation. Both a
                    // false result and an IOException end the task with a download error; the
                    // exception adds its message.
                    if (downloadNeeded && !downloadArchive(agentFile)) {
                        setDetail("There was an error downloading the agent archive.");
                        setMessage(InstallSetup.this.getName());
                        return false;
                    }
                } catch (IOException ex) {
                    setDetail("There was an error downloading the agent archive: " + ex.getMessage());
                    setMessage(InstallSetup.this.getName());
                    return false;
                }

                try {
                    // Reached only after the download succeeded or was not needed; a copy failure
                    // reports its own error text.
                    FileUtil.copyFile(agentFile, targetAgentFile);
                } catch (IOException e) {
                    setDetail("There was an error writing the archive: " + e.getMessage());
                    setMessage(InstallSetup.this.getName());
                    return false;
                }

                return true;
            }

            @Override
            public boolean isCancellable() {
                return false;
            }
        });

        return true;
    }

    /**
     * Puts the panel's overlay into busy mode with a download message and an empty detail, then
     * makes the blocking call. The result is downloadAgent's boolean, so a failed download can
     * return false without throwing.
     */
    private boolean downloadArchive(File agentFile) throws IOException {
        final WizardHeader waitOverlay = getWizardPanel().getOverlay();
        waitOverlay.setMessage("Downloading agent archive ...");
        waitOverlay.setDetail("");
        waitOverlay.setBusy(true);
        return RemoteAgentInstaller.downloadAgent(agentFile, getDialog());
    }

    @Override
    public String getTitle() {
        return "Remote installation directory";
    }

    @Override
    protected String getDescription() {
        return "Specify the remote installation directory";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        installDirField = new UndoableTextField();
        installDirField.setName(INSTALL_DIR_NAME);
        // The field starts with the target platform's applications directory.
        installDirField.setText(getWizard().hideOverlay().getApplicationsDir());
        createArchiveBox = new JCheckBox(
                "Create archive with profiling agent in the directory:"
        );
        createArchiveBox.setName(CREATE_ARCHIVE_NAME);
        archiveDirField = new UndoableTextField();
        archiveDirField.setName(ARCHIVE_PATH_NAME);
        // Whole-text selection and folder-only completion hints are added to the archive directory
        // field.
        SelectAllUtils.install(archiveDirField);
        FileIntelliHints fileIntelliJHints = new FileIntelliHints(archiveDirField);
        fileIntelliJHints.setFolderOnly(true);
        browseButton = StyledListCellRendererBase.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Only the browse button needs a listener here; the checkbox controls the field and button
        // through bindEnabled in buildPanel.
        browseButton.addActionListener(this);
    }

    @Override
    public JPanel buildPanel() {
        // Two columns, the second one growing; the row constraints put paragraph gaps between the
        // intro text, the directory row, the archive text and the checkbox.
        JPanel p = new JPanel(
                new MigLayout(
                        "insets 0, wrap",
                        "[][grow]",
                        "[]para[]2*para[]para[][]"
                )
        );

        final Platform targetPlatform = getWizard().hideOverlay();
        p.add(
                new PlainTextArea(
                        "The profiling agent must be available on the remote " +
                                targetPlatform.getDescription() + " machine.\n\n" +
                                "Please specify the ZendeNo installation directory " +
                                " on the remote machine, for example " +
                                "\"" + targetPlatform.getDefaultInstallPath() + "\"."
                ),
                "spanx, growx"
        );

        p.add(new JLabel("Remote installation directory:"));
        p.add(installDirField, "growx");

        p.add(
                new PlainTextArea(
                        "If ZendeNo is not installed, you can create an " +
                                "archive that contains the profiling agent " +
                                " and extract it in the above directory."
                ),
                "spanx, growx"
        );

        p.add(createArchiveBox, "spanx");
        // The archive field and browse button share one row through split and are indented by
        // padding. Both are enabled only while createArchiveBox is selected.
        p.add(SwingLafUtils.bindEnabled(archiveDirField, createArchiveBox),
                "spanx, split, growx, " +
                        "gapleft " + padding
        );
        p.add(SwingLafUtils.bindEnabled(browseButton, createArchiveBox),
                "gapleft 0, wrap"
        );

        return p;
    }

    private void chooseOutputDir() {
        // The starting directory is worked out only once. If the field is empty in screencast
        // mode, the canonical working directory is used; otherwise the field text, which may be
        // empty, is used. If canonicalisation throws, the stack trace is printed and lastOutputDir
        // stays null.
        if (lastOutputDir == null) {
            if (archiveDirField.getText().trim().length() == 0 && FrontendApplication.isScreencast()) {
                try {
                    lastOutputDir = new File(".").getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lastOutputDir = new File(archiveDirField.getText());
            }
        }
        DirectoryChooser chooser = DirectoryChooser.create().parent(getWizard());
        chooser.currentDirectory(lastOutputDir).title("Choose Output Directory For Archive");
        if (chooser.select()) {
            File outputDir = chooser.getSelectedDirectory();
            // lastOutputDir takes the chooser's result even when it is null, but the field is only
            // overwritten for a non-null directory.
            lastOutputDir = outputDir;
            if (outputDir != null) {
                archiveDirField.setText(outputDir.toString());
            }
        }
    }
}
