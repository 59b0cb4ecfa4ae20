/*
 * Wizard page for a remote profiling target that collects the agent's installation directory on
 * the remote machine and, if asked, queues an action that builds an agent archive for it.
 * validateStep checks the input. prepareArchive runs the checks and prompts that must pass before
 * an ArchiveWizardTask is added to the wizard. That task later calls back into
 * downloadNativeLibraries and writeArchive, which show the wizard's busy overlay while fetching
 * the platform's native libraries and packing them with the agent jar into a zip or tar.gz file.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.io.archive.ArchiveWriter;
import com.welneria.framework.io.archive.TarGzArchiveWriter;
import com.welneria.framework.io.archive.ZipArchiveWriter;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.undo.UndoTextField;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.wizard.WizardPanel;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page that asks for the ZendeNo directory on the remote machine and can optionally build
 * an agent archive to extract there.
 */
public class RemoteInstallPage extends WizardPage {
    private static final String CLASS_NAME = RemoteInstallPage.class.getName();
    /**
     * Static, so the archive directory chooser reopens in the last folder across all instances of
     * this page.
     */
    private static File lastOutputDir = null;

    private JTextField installDirField;
    private JCheckBox createArchiveBox;
    private JTextField archivePathField;
    private JButton browseButton;

    public RemoteInstallPage(WizardContext context) {
        super(context, CLASS_NAME);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Remote installation directory";
    }

    protected String getDescription() {
        return "Specify the remote installation directory";
    }

    @Override
    protected void initialize() {
        super.initialize();
        installDirField = new UndoTextField();
        installDirField.setName("installDir");
        createArchiveBox = new JCheckBox("Create archive with profiling agent in the directory:");
        createArchiveBox.setName("createArchive");
        archivePathField = new UndoTextField();
        archivePathField.setName("archivePath");
        SelectAllUtils.install(archivePathField);
        new FileIntelliHints(archivePathField).setFolderOnly(true);
        browseButton = FileDialogs.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]2*para[]para[][]"));
        Platform platform = getContext().getPlatform();
        panel.add(new WrappingTextLabel("The profiling agent must be available on the remote " + platform.getDescription() + " machine.\n\n" +
                "Please specify the ZendeNo installation directory " +
                " on the remote machine, for example " +
                "\"" + platform.getInstallDir() + "\"."), "spanx, growx");
        panel.add(new JLabel("Remote installation directory:"));
        panel.add(installDirField, "growx");

        panel.add(new WrappingTextLabel("If ZendeNo is not installed, you can create an archive that contains the profiling agent " +
                " and extract it in the above directory."), "spanx, growx");
        panel.add(createArchiveBox, "spanx");
        // The archive path field and the browse button are enabled only while the create-archive
        // box is ticked.
        panel.add(SwingUtils.bindToggleEnabled(archivePathField, createArchiveBox), "spanx, split, growx, gapleft " + radioWidth);
        panel.add(SwingUtils.bindToggleEnabled(browseButton, createArchiveBox), "gapleft 0, wrap");
        return panel;
    }

    private void chooseOutputDirectory() {
        // Seeded only while null: from the current text, or from the working directory when the
        // field is empty in screencast mode.
        if (lastOutputDir == null) {
            if (archivePathField.getText().trim().length() == 0 && FrontendApplication.isScreencast()) {
                try {
                    lastOutputDir = new File(".").getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lastOutputDir = new File(archivePathField.getText());
            }
        }
        JFileChooser chooser = new AppFileChooser(lastOutputDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choose Output Directory For Archive");
        if (chooser.showDialog(getContext(), "Choose") == JFileChooser.APPROVE_OPTION) {
            // Remembers the chooser's current directory rather than the selected folder, and fills
            // the text field only when something was selected.
            lastOutputDir = chooser.getCurrentDirectory();
            File file = chooser.getSelectedFile();
            if (file != null) {
                archivePathField.setText(file.toString());
            }
        }
    }

    /**
     * Trimmed text of the remote installation directory field; it may be empty until validateStep
     * has passed.
     */
    public String getInstallDir() {
        return installDirField.getText().trim();
    }

    public void clearInstallDir() {
        installDirField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == browseButton) {
            chooseOutputDirectory();
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    public boolean validateStep() {
        if (installDirField.getText().trim().length() == 0) {
            promptForField("installation directory of ZendeNo or the agent archive on the remote machine", installDirField);
            return false;
        }

        if (createArchiveBox.isSelected() && !prepareArchive()) {
            return false;
        }

        return true;
    }

    private boolean prepareArchive() {
        if (archivePathField.getText().trim().length() == 0) {
            promptForField("output directory for the agent archive", archivePathField);
            return false;
        }

        Platform platform = getContext().getPlatform();
        // The native library folder name depends on the platform and on the 64-bit choice from the
        // JVM page, and it also names the archive.
        String name = platform.getName(getContext().getJvmPage().is64Bit());
        File binParent = FrontendApplication.getInstance().getBinDir().getParentFile();
        // Native libraries live in a sibling of the bin directory that has this folder name; if
        // that folder is absent, they have to be downloaded.
        File nativeLibDir = new File(binParent, name);
        boolean download = !nativeLibDir.exists();
        if (download) {
            System.out.println(InstallerUtil.getInstallerFile("stats.properties"));
            // A download is possible only for an installation made with the installer, detected by
            // the presence of the installer's stats.properties file.
            if (!InstallerUtil.getInstallerFile("stats.properties").exists()) {
                FrontendUtil.showMessage(this, "<html>The required profiling libraries are not installed and <b>ZendeNo has been extracted from an archive</b>.<br>" +
                        "Installation components can only be downloaded if ZendeNo is installed with the installer.", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The libraries are expected to appear in the parent of the bin directory, so on
            // systems other than Windows that directory must be writable.
            if (!Util.isWindows() && !binParent.canWrite()) {
                FrontendUtil.showMessage(this, "The ZendeNo installation directory is not writable.\n" +
                        "Please launch ZendeNo as an admin user and try again.", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (!((YesNo)FrontendUtil.askEnumOption(this, "<html>The required native libraries for <b>" + platform.getDescription() + "</b> are not present in this installation.<br><br>" +
                    "Do you want to download them now?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE)).isYes()) {
                return false;
            }
        }

        File outputDir = new File(archivePathField.getText().trim());
        outputDir.mkdirs();
        // Example: for a folder name N the file is zendeno_agent_N.zip for a Windows target and
        // zendeno_agent_N.tar.gz for any other target.
        File archiveFile = new File(outputDir, "zendeno_agent_" + name + (platform.isWindows() ? ".zip" : ".tar.gz"));
        if (archiveFile.exists()) {
            if (!((YesNo)FrontendUtil.askEnumOption(this, "<html>The file<br><br><b>" + archiveFile + "</b><br><br>" +
                    "already exists. Do you want to overwrite it?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE)).isYes()) {
                return false;
            }
        }

        // Nothing is downloaded or written yet. The queued task does both later, in that order.
        getWizard().addAction(new ArchiveWizardTask(this, download, nativeLibDir, archiveFile));
        return true;
    }

    /**
     * Packs bin/agent.jar plus each file of the native library folder under bin/<folder name>/,
     * skipping files with exe, bat or sh extensions. Windows targets get a zip; others get a
     * tar.gz whose entry permissions come from FileModeProvider.
     */
    void writeArchive(File archiveFile, File nativeLibDir) throws IOException {
        WizardPanel wizardPanel = getWizard().getBusyOverlay();
        wizardPanel.setTitle("Writing archive " + archiveFile + " ...");
        wizardPanel.setSubtitle("");
        wizardPanel.setBusy(true);
        ArchiveWriter archiveWriter;
        if (getContext().getPlatform().isWindows()) {
            archiveWriter = new ZipArchiveWriter(archiveFile);
        } else {
            archiveWriter = new TarGzArchiveWriter(archiveFile, new FileModeProvider(this));
        }
        archiveWriter.addEntry(FrontendApplication.getInstance().getAgentJar(), "bin/agent.jar");
        for (File file : nativeLibDir.listFiles()) {
            String name = file.getName();
            String ext;
            // The extension is the text after the last dot, lower-cased: "run.SH" gives "sh" and
            // is skipped, while a name without a dot gives an empty extension and is kept.
            int index = name.lastIndexOf('.');
            if (index > -1) {
                ext = name.substring(index + 1);
            } else {
                ext = "";
            }
            ext = ext.toLowerCase();
            if (ext.equals("exe") || ext.equals("bat") || ext.equals("sh"))
                continue;
            archiveWriter.addEntry(file, "bin/" + nativeLibDir.getName() + "/" + name);
        }
        archiveWriter.close();
    }

    /**
     * Launches the installer's download application for the component derived from the folder
     * name. It returns true only if the process exits with status 0 and the folder exists
     * afterwards.
     */
    boolean downloadNativeLibraries(File nativeLibFile) throws IOException {
        WizardPanel wizardPanel = getWizard().getBusyOverlay();
        wizardPanel.setTitle("Downloading native libraries for agent ...");
        wizardPanel.setSubtitle("");
        wizardPanel.setBusy(true);
        String componentId = nativeLibFile.getName();
        // The component id is the folder name up to its first hyphen, so "abc-x64" gives "abc"; a
        // name without a hyphen is used whole.
        int index = componentId.indexOf('-');
        if (index > -1) {
            componentId = componentId.substring(0, index);
        }
        final boolean[] result = new boolean[1];
        ApplicationLauncher.launchApplication("download", new String[] {"-Vjprofiler.downloadComponentId=" + componentId
        }, true, new ProcessResultCallback(this, result));
        // The result is read as soon as launchApplication returns, so this relies on the callback
        // having run by then.
        return result[0] && nativeLibFile.exists();
    }
}
