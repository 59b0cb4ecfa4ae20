/*
 * Wizard page that collects the remote directory where the profiling agent lives and can
 * optionally build an agent archive for that remote platform. validateInput requires the directory
 * and, when the checkbox is set, runs prepareArchive. prepareArchive checks preconditions, asks
 * the user to confirm downloading missing native libraries and overwriting an existing archive,
 * and then hands a background task to the host. That task first runs the external download
 * application if the library directory was missing, then writes a zip or tar.gz with the agent jar
 * and the platform library files. The static lastDirectory is shared by every instance and seeds
 * the browse dialog.
 */
package com.zendeno.frontend.wizard.pages;

import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.integration.wizard.WizardContext;
import com.zendeno.frontend.integration.wizard.WizardPage;
import com.welneria.framework.io.archive.ArchiveWriter;
import com.welneria.framework.io.archive.TarGzArchiveWriter;
import com.welneria.framework.io.archive.ZipArchiveWriter;
import com.sylanex.platform.Platform;
import com.sylanex.tasks.BackgroundTask;
import com.sylanex.tasks.TaskMonitor;
import com.sylanex.tasks.TaskProgress;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.YesNo;
import com.sylanex.widgets.LineStyle;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.widgets.text.SelectAllTextField;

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
 * Wizard page where the user can specify an installation directory on a remote machine.
 */
public class RemoteInstallPage extends WizardPage {
    private static final String className = RemoteInstallPage.class.getName();
    /**
     * Static, so the last chosen folder is remembered across all instances of this page for the
     * life of the JVM; it stays null until the first browse.
     */
    private static File lastDirectory = null;

    private JTextField installDirField;
    private JCheckBox createArchiveBox;
    private JTextField archivePathField;
    private JButton browseButton;

    public RemoteInstallPage(WizardContext context) {
        super(context, className);

        initialize();
    }

    /**
     * Trimmed, so surrounding whitespace never reaches the caller; an empty string means no
     * directory was entered.
     */
    public String getInstallDir() {
        return installDirField.getText().trim();
    }

    public void clearInstallDir() {
        installDirField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the browse button is handled here; all other actions fall through to the inherited
        // handling.
        if (e.getSource() == browseButton) chooseOutputDir();
        else super.actionPerformed(e);
    }

    @Override
    public boolean validateInput() {
        // The directory is checked first, so an empty directory is reported before any archive
        // work starts; the archive is prepared only when the checkbox is ticked.
        if (installDirField.getText().trim().length() == 0) {
            requireField("installation directory of ZendeNo or the agent archive on the remote machine", installDirField);
            return false;
        }
        if (createArchiveBox.isSelected()) {
            // A false result from prepareArchive keeps the wizard on this page.
            if (!prepareArchive()) return false;
        }
        return true;
    }

    private boolean prepareArchive() {
        if (archivePathField.getText().trim().length() == 0) {
            requireField("output directory for the agent archive", archivePathField);
            return false;
        }

        // The platform derives the archive name from the selected file name; that name identifies
        // both the local library directory and the output archive.
        Platform platform = getContext().getPlatform();
        String archiveName = platform.formatArchiveName(getContext().getSelection().getFileName());

        // The native libraries are expected in a directory beside the bin directory, that is, in
        // the bin directory's parent under archiveName.
        final File parentFile = FrontendApplication.getInstance().getBinDir().getParentFile();
        final File targetFile = new File(parentFile, archiveName);

        // Final so the background task can read it; it decides whether a download is attempted
        // before the archive is written.
        final boolean missing = !targetFile.exists();
        if (missing) {
            System.out.println(InstallerUtil.getInstallerFile("stats.properties"));

            // Without this installer file the download is refused, because, as the message states,
            // components can only be fetched for an installer-based installation.
            if (!InstallerUtil.getInstallerFile("stats.properties").exists()) {
                GuiHelper.showMessage(this,
                        "<html>The required profiling libraries are not installed and <b>ZendeNo has been extracted from an archive</b>." +
                                "<br>" +
                                "Installation components can only be downloaded if ZendeNo is installed with the installer.",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // On non-Windows systems the download writes into the parent of the bin directory, so
            // that directory must be writable first.
            if (!Util.isWindows() && !parentFile.canWrite()) {
                GuiHelper.showMessage(this,
                        "The ZendeNo installation directory is not writable.\nPlease launch ZendeNo as an admin user and try again.",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            YesNo result = GuiHelper.selectEnum(this, "<html>The required native libraries for <b>" + platform.getDisplayName() + "</b> are not present in this installation." +
                    "<br><br>" +
                    "Do you want to download them now?",
                    YesNo.YES, YesNo.NO, 3);
            // Declining the download ends validation before anything is written.
            if (!result.isYes()) return false;
        }

        final File outDir = new File(archivePathField.getText().trim());
        // Creates the output directory and any missing parents before the archive path is built.
        outDir.mkdirs();
        // For example, an archive name "abc" on a zip platform gives "zendeno_agent_abc.zip";
        // otherwise it gives "zendeno_agent_abc.tar.gz".
        final File archive = new File(outDir, "zendeno_agent_" + archiveName + (platform.isZipArchive() ? ".zip" : ".tar.gz"));
        // Overwriting needs explicit consent; declining keeps the user on this page.
        if (archive.exists()) {
            YesNo result = GuiHelper.selectEnum(this, "<html>The file<br><br><b>" + archive +
                    "</b><br><br>already exists. Do you want to overwrite it?", YesNo.YES, YesNo.NO, 3);
            if (!result.isYes()) return false;
        }

        // The download and the archive writing run as a background task outside the event thread.
        // prepareArchive returns true once the task is handed over. A failure inside the task is
        // shown through showError and ends with abort, using this page's name.
        getHost().runBackground(new BackgroundTask() {
            @Override
            public boolean execute(TaskMonitor taskMonitor) {
                setProgress(0);

                try {
                    // The download runs only when the library directory was missing at validation
                    // time; a false result and an IOException both lead to the same error
                    // handling.
                    if (missing) {
                        if (!downloadNativeLibraries(targetFile)) {
                            showError("There was an error downloading the native libraries.");
                            abort(RemoteInstallPage.this.getName());
                            return false;
                        }
                    }
                } catch (IOException e1) {
                    showError("There was an error downloading the native libraries: " + e1.getMessage());
                    abort(RemoteInstallPage.this.getName());
                    return false;
                }

                try {
                    // Reached after a successful download, or directly when the libraries were
                    // already present.
                    writeArchive(archive, targetFile);
                } catch (IOException e) {
                    showError("There was an error writing the archive: " + e.getMessage());
                    abort(RemoteInstallPage.this.getName());
                    return false;
                }
                return true;
            }

            @Override
            public boolean runsInEventThread() {
                return false;
            }
        });

        return true;
    }

    private void writeArchive(File archive, File libraryDir) throws IOException {
        TaskProgress progress = getHost().getProgress();
        progress.setStatus("Writing archive " + archive + " ...");
        progress.setDetail("");
        progress.setIndeterminate(true);

        // Zip platforms get a ZipArchiveWriter and all others a TarGzArchiveWriter, which matches
        // the suffix chosen in prepareArchive.
        ArchiveWriter archiveWriter = getContext().getPlatform().isZipArchive() ? new ZipArchiveWriter(archive) : new TarGzArchiveWriter(archive);
        archiveWriter.addEntry(FrontendApplication.getInstance().getAgentJar(), "bin/agent.jar");

        for (File file : libraryDir.listFiles()) {
            String name = file.getName();
            int pos = name.lastIndexOf('.');
            // The extension is the text after the last dot, lower-cased: "Run.SH" gives "sh" and
            // is skipped, "lib.so" gives "so" and is kept, and a name without a dot gives "" and
            // is kept.
            String extension = pos > -1 ? name.substring(pos + 1) : "";
            extension = extension.toLowerCase();
            // launcher scripts and executables are not part of the agent archive
            if (extension.equals("exe") || extension.equals("bat") || extension.equals("sh")) continue;
            archiveWriter.addEntry(file, "bin/" + libraryDir.getName() + "/" + name);
        }
        // Closing finishes the archive; an IOException from any step propagates to the background
        // task, which reports it.
        archiveWriter.close();
    }

    /**
     * Runs the external "download" application with a component id taken from the library
     * directory name; it reports success only when that application exited with 0 and the
     * directory exists afterwards.
     */
    private boolean downloadNativeLibraries(File archive) throws IOException {
        TaskProgress progress = getHost().getProgress();
        progress.setStatus("Downloading native libraries for agent ...");
        progress.setDetail("");
        progress.setIndeterminate(true);

        String name = archive.getName();
        // The id is the name up to the first dash, so "abc-def" gives "abc"; a name without a dash
        // is used unchanged.
        int pos = name.indexOf('-');
        if (pos > -1) name = name.substring(0, pos);
        // A one-element array lets the anonymous callback record the exit status for the enclosing
        // method.
        final boolean[] success = new boolean[1];
        ApplicationLauncher.launchApplication("download", new String[] {"-Vjprofiler.downloadComponentId=" + name}, true, new ApplicationLauncher.Callback() {
            public void exited(int exitValue) {
                success[0] = exitValue == 0;
            }

            public void prepareShutdown() {
            }
        });
        // Both conditions are needed: a zero exit status alone does not count as success if the
        // expected directory is still absent.
        return success[0] && archive.exists();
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
        // Both text fields select all their text; the archive path also gets folder-only file-name
        // completion hints.
        installDirField = new SelectAllTextField();
        installDirField.setName("installDir");

        createArchiveBox = new JCheckBox("Create archive with profiling agent in the directory:");
        createArchiveBox.setName("createArchive");

        archivePathField = new SelectAllTextField();
        archivePathField.setName("archivePath");
        SelectAllUtils.install(archivePathField);

        FileIntelliHints intelliHints = new FileIntelliHints(archivePathField);
        intelliHints.setFolderOnly(true);

        browseButton = ButtonFactory.createBrowseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The page itself handles the browse button, in actionPerformed.
        browseButton.addActionListener(this);
    }

    @Override
    public JPanel createPanel() {
        // Two columns, the second one growing; the row gaps separate the explanation, the
        // directory row and the archive section.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]2*para[]para[][]"));

        Platform platform = getContext().getPlatform();
        panel.add(new MultiLineLabel("The profiling agent must be available on the remote " + platform.getDisplayName() + " machine.\n\n" +
                "Please specify the ZendeNo installation directory " +
                " on the remote machine, for example " +
                "\"" + platform.getExamplePath() + "\"."), "spanx, growx");
        panel.add(new JLabel("Remote installation directory:"));
        panel.add(installDirField, "growx");

        panel.add(new MultiLineLabel("If ZendeNo is not installed, you can create an archive that contains the profiling agent " +
                " and extract it in the above directory."), "spanx, growx");
        panel.add(createArchiveBox, "spanx");
        // The archive path shares one split row with the browse button; it is indented by
        // sidebarWidth and aligned with the checkbox.
        panel.add(SwingLafUtils.alignWith(archivePathField, createArchiveBox), "spanx, split, growx, gapleft " + sidebarWidth);
        panel.add(SwingLafUtils.alignWith(browseButton, createArchiveBox), "gapleft 0, wrap");

        return panel;
    }

    /**
     * Seeds the chooser from lastDirectory. When lastDirectory is unset, a development build with
     * an empty path field starts in the canonical working directory; otherwise it starts from the
     * field's text.
     */
    private void chooseOutputDir() {
        if (lastDirectory == null) {
            if (archivePathField.getText().trim().length() == 0 && FrontendApplication.isDevelopment()) {
                try {
                    lastDirectory = new File(".").getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lastDirectory = new File(archivePathField.getText());
            }
        }
        JFileChooser fileChooser = new LineStyle(lastDirectory);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Choose Output Directory For Archive");

        if (fileChooser.showDialog(getContext(), "Choose") == JFileChooser.APPROVE_OPTION) {
            // Stores the chooser's current directory, not the selection, for the next browse; the
            // field changes only when a directory was actually selected.
            lastDirectory = fileChooser.getCurrentDirectory();
            File selectedFile = fileChooser.getSelectedFile();
            if (selectedFile != null) {
                archivePathField.setText(selectedFile.toString());
            }
        }
    }

}
