/*
 * Decides whether a directory holds a usable JVM by launching its java executable with
 * JVMPropertiesReporter and reading the version, vendor and architecture into a JreInstall. The
 * static check method drives one checker in one of two ways: on a worker behind a progress dialog,
 * with prompts for bad or problematic JVMs, or on a plain thread bounded by TIMEOUT_MILLIS. The
 * checker's run method records its outcome in the valid, knownProblems and foundInParent flags,
 * which the caller reads afterwards. The cancel method destroys whichever child process is
 * current.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.io.StreamGobbler;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.jvmtest.JVMPropertiesReporter;
import com.zendeno.export.JreInstall;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmChecker implements Runnable {
    /**
     * Check a file for validity as a JVM
     */
    public static boolean check(JreInstall checkJvm, JComponent focusParent, boolean interactive) {
        // The third argument becomes fullCheck, which enables the extra -d64 and -server probes.
        // With a focus parent the check is interactive; with null it runs silently on its own
        // thread.
        JvmChecker jvmChecker = new JvmChecker(checkJvm, interactive);
        boolean success;

        if (focusParent != null) {
            // Searching the parent lets the user pick a bin directory, for example /opt/jdk/bin,
            // and still have /opt/jdk accepted.
            jvmChecker.setSearchParent(true);
            AppDialog parentDialog = (AppDialog) SwingUtilities.getAncestorOfClass(AppDialog.class, focusParent);
            ProgressDialog dialog;
            if (parentDialog != null) {
                dialog = new ProgressDialog(parentDialog, "Please wait", false, "Checking Java virtual machine", null, true,
                        jvmChecker, null);
            } else {
                AppFrame parentFrame = (AppFrame) SwingUtilities.getAncestorOfClass(AppFrame.class, focusParent);
                dialog = new ProgressDialog(parentFrame, "Please wait", false, "Checking Java virtual machine", null, true,
                        jvmChecker, null);
            }
            // The checker holds the dialog so that run can post a DialogCloser once checking ends.
            jvmChecker.setDialog(dialog);
            dialog.setVisible(true);
            // The result starts from the valid flag and is lowered only by a declined prompt
            // below; a cancelled dialog instead destroys any running child process.
            success = jvmChecker.isValid();
            if (dialog.isCancelled()) {
                jvmChecker.cancel();
            } else if (!jvmChecker.isValid()) {
                FrontendUtil.showMessage(focusParent, "The selected directory does not contain a JVM \n" +
                        "which is usable by ZendeNo.", JOptionPane.ERROR_MESSAGE);
            } else if (jvmChecker.hasKnownProblems()) {
                ProceedCancelChoice choice =
                        (ProceedCancelChoice) FrontendUtil.askEnumOption(focusParent, "The release \"" + checkJvm.getVersion() +
                                "\" by vendor \"" + checkJvm.getVendor() + "\"\n" +
                                "has known problems and is unsupported by " + "ZendeNo" + ". Profiling with \n" +
                                "this JVM may be unstable. Please get a newer release of this vendor.\n" +
                                "Do you want to proceed anyway?", ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL,
                                2);
                // Any choice other than proceed turns the result into a failure.
                if (!choice.isProceed()) {
                    success = false;
                }
            }

            // The JreInstall still holds the selected path, so after a parent match its home is
            // moved up one level to the directory that actually passed.
            if (success && jvmChecker.isFoundInParent()) {
                checkJvm.setJavaHome(new File(checkJvm.getJavaHome()).getParent());
            }
        }
        else {
            // Without a parent component the worker gets TIMEOUT_MILLIS (13000 ms). If it is still
            // alive after that, the current child process is destroyed and the flags are read as
            // they stand.
            Thread workerThread = new Thread(jvmChecker);
            workerThread.start();
            try {
                workerThread.join(TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // ok
            }
            if (workerThread.isAlive()) {
                jvmChecker.cancel();
            }
            // Silent checks also reject JVMs with known problems, because no user is asked whether
            // to proceed.
            success = jvmChecker.isValid() && !jvmChecker.hasKnownProblems();
        }

        return success;
    }

    private JreInstall jvm;
    private boolean fullCheck;
    private boolean allowUnknown = false;
    /**
     * Package-visible so that DialogCloser can reach it; it stays null for silent checks.
     */
    ProgressDialog dialog;
    private boolean valid = false;
    private boolean knownProblems = false;
    private boolean searchParent = false;
    private boolean foundInParent = false;
    /**
     * The child process currently running, kept so that cancel, called from another thread, can
     * destroy it.
     */
    private Process process;
    private Exception error;

    public static final int TIMEOUT_MILLIS = 13000;

    public JvmChecker(JreInstall jvm) {
        this(jvm, false);
    }

    public JvmChecker(JreInstall jvm, boolean fullCheck) {
        this.jvm = jvm;
        this.fullCheck = fullCheck;
    }

    public void run() {
        try {
            checkJvm();
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
            error = e;
        }
        // The close is posted to the event thread because run executes on a worker thread.
        if (dialog != null) {
            SwingUtils.runOnEdt(new DialogCloser(this));
        }
    }

    public void setSearchParent(boolean searchParent) {
        this.searchParent = searchParent;
    }

    public void setAllowUnknown(boolean allowUnknown) {
        this.allowUnknown = allowUnknown;
    }

    public void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public boolean isValid() {
        return valid;
    }

    public Exception getError() {
        return error;
    }

    public boolean hasKnownProblems() {
        return knownProblems;
    }

    public boolean isFoundInParent() {
        return foundInParent;
    }

    public void cancel() {
        // Only the most recently started child process is destroyed; failures from destroy are
        // ignored.
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
                // ok
            }
        }
    }

    private void checkJvm() throws IOException {
        String javaHome = StreamUtil.normalize(new File(jvm.getJavaHome())).getPath();
        checkJvmHome(javaHome);
        // The parent is tried only when the selected directory did not qualify, and foundInParent
        // records that the parent was the one that passed.
        if (!valid && searchParent) {
            checkJvmHome(new File(javaHome).getParent());
            if (valid) {
                foundInParent = true;
            }
        }
    }

    private void checkJvmHome(String javaHome) throws IOException {
        File libDir = new File(javaHome, "bin");
        File javaFile = new File(libDir, SystemUtil.getJavawName());
        // A directory without bin and the platform's javaw executable returns early, leaving valid
        // unchanged.
        if (!javaFile.isFile()) {
            return;
        }

        // Reading the properties starts the JVM itself, which is the slow step that the timeout
        // and cancel guard against.
        String[] properties = readProperties(javaFile);

        String version = properties[JVMPropertiesReporter.VERSION_INDEX];
        version = stripQuotes(version);
        jvm.setVersion(version);
        jvm.setVendor(properties[JVMPropertiesReporter.VENDOR_INDEX]);
        jvm.setArch(properties[JVMPropertiesReporter.ARCH_INDEX]);

        boolean supported = false;
        // A JVM with no known modes is kept only when unknown JVMs are allowed, when its home is
        // the application's own JRE directory, or when its version passes the minimum test.
        if (!jvm.hasKnownModes()) {
            boolean newCloseSource = new File(javaHome).equals(FrontendApplication.getInstance().getJreDir());
            String vers = jvm.getVersion();
            // The minimum test works on characters: "1.4.2" passes because its third character '4'
            // is at least '4', "1.3.1" fails, "9.0" passes because '9' is above '1', and strings
            // shorter than three characters fail.
            boolean isMinimumSupported = vers.length() >= 3 && (vers.charAt(0) > '1' || vers.charAt(2) >= '4');
            if (!allowUnknown && !newCloseSource && !isMinimumSupported) {
                valid = false;
                return;
            }
            supported = true;
        }

        jvm.updateModes();
        // knownProblems is read after updateModes so that it reflects the refreshed mode
        // information.
        knownProblems = jvm.isUnsupported();

        // A 1.3 JVM that still has no known modes after updateModes is marked as interpreted.
        if (supported && !jvm.hasKnownModes() && jvm.getVersion().startsWith("1.3")) {
            jvm.setVmType("interpreted");
        }

        // The probes run only on a full check: -d64 on Solaris, and -server on Linux or on Solaris
        // when server support is not yet recorded. Each probe succeeds when its exit code is 0.
        if (fullCheck) {
            if (SystemUtil.isSolaris()) {
                jvm.set64BitSupported(runAndCheckExit(new String[]{ javaFile.getAbsolutePath(), "-d64", "-version" }));
            }
            if (SystemUtil.isSolaris() && !jvm.isServerSupported() || SystemUtil.isLinux()) {
                jvm.setServerSupported(runAndCheckExit(new String[]{ javaFile.getAbsolutePath(), "-server", "-version" }));
            }
        }

        // Reached only when every step above succeeded, because an exception leaves valid false
        // via run.
        valid = true;
    }

    /**
     * Removes one leading quote and one trailing quote independently, so "\"1.4.2\"" becomes
     * 1.4.2, and a quote on only one side is still dropped.
     */
    private String stripQuotes(String value) {
        if (value.startsWith("\"")) {
            value = value.substring(1);
        }
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private boolean runAndCheckExit(String[] command) throws IOException {
        // Stored in the field so that cancel can destroy a hanging probe.
        process = Runtime.getRuntime().exec(command);
        StreamGobbler.captureOutput(process);

        try {
            // An interrupted wait counts as a failed probe.
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            // ignore
            return false;
        }
    }

    private String[] readProperties(File javaFile) throws IOException {
        // Exactly PROPERTY_COUNT lines are read, in the order given by JVMPropertiesReporter's
        // index constants.
        String[] properties = new String[JVMPropertiesReporter.PROPERTY_COUNT];
        process = Runtime.getRuntime().exec(buildPropertyCommand(javaFile));
        BufferedReader propertyReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        int count = 0;
        // If the output ends before enough lines arrive, the IOException thrown here propagates
        // out of checkJvmHome, and run marks the JVM invalid.
        while (count < properties.length) {
            String line = propertyReader.readLine();
            if (line != null) {
                properties[count++] = line;
            } else {
                try {
                    throw new IOException("Property number " + count + " could not be read");
                } catch (IllegalThreadStateException e) {
                    try {
                        synchronized (this) {
                            wait(50);
                        }
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                }
            }
        }
        return properties;
    }

    private String[] buildPropertyCommand(File javaFile) {
        ArrayList command = new ArrayList();
        command.add(javaFile.getAbsolutePath());
        command.add("-classpath");
        // The classpath is the application's jvmtest location, which must hold
        // JVMPropertiesReporter for the child JVM to run it.
        command.add(FrontendApplication.getInstance().resolveProductionFile("jvmtest").toString());
        command.add(JVMPropertiesReporter.class.getName());
        return (String[]) command.toArray(new String[command.size()]);
    }

}
