/*
 * Tests whether a directory holds a usable Java installation. It runs the directory's bin/java
 * with JVMPropertiesReporter and records the reported home, vendor and release on the given
 * JvmConfiguration. The static checkJvm drives a checker in one of two ways: behind a progress
 * dialog, with user prompts and a fallback to the parent directory, or on a plain thread bounded
 * by timeoutMillis. run calls verify, which calls checkHome, and leaves its outcome in the valid,
 * interpreted and parentValid fields for the caller to read afterwards. Each started child is
 * stored in process, so destroyProcess stops the most recent one.
 */
package com.zendeno.frontend.jvmsearch;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.jvmtest.JVMPropertiesReporter;
import com.zendeno.settings.JvmConfiguration;
import com.sylanex.base.platform.Flags;
import com.sylanex.base.platform.PathUtils;
import com.sylanex.base.process.ProcessUtils;
import com.sylanex.widgets.BaseFrame;
import com.sylanex.widgets.OwnedDialog;
import com.sylanex.base.widgets.ProceedChoice;
import com.sylanex.widgets.ProgressDialog2;
import com.sylanex.widgets.ScreenUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmChecker implements Runnable {

    private JvmConfiguration jvm;
    private boolean runVersionChecks;
    private boolean forceCheck = false;
    private ProgressDialog2 dialog = null;
    private boolean valid = false;
    private boolean interpreted = false;
    private boolean checkParent = false;
    private boolean parentValid = false;
    private Process process;
    private Exception error;

    /**
     * Upper bound in milliseconds for the check when no parent component is given; after it the
     * child process is destroyed.
     */
    public static final int timeoutMillis = 13000;

    public static boolean checkJvm(JvmConfiguration jvm, JComponent parent, boolean runVersionChecks) {
        JvmChecker checker = new JvmChecker(jvm, runVersionChecks);
        boolean valid;
        // With a component, the user sees progress and messages and the parent directory is also
        // tried; without one the check is silent.
        if (parent != null) {
            checker.setCheckParent(true);
            ProgressDialog2 progressDialog;
            OwnedDialog dlg = (OwnedDialog)SwingUtilities.getAncestorOfClass(OwnedDialog.class, parent);
            if (dlg != null) {
                progressDialog = new ProgressDialog2(dlg, "Please wait", false, "Checking Java virtual machine", null, true, checker, null);
            } else {
                BaseFrame frame = (BaseFrame)SwingUtilities.getAncestorOfClass(BaseFrame.class, parent);
                progressDialog = new ProgressDialog2(frame, "Please wait", false, "Checking Java virtual machine", null, true, checker, null);
            }
            checker.setDialog(progressDialog);
            progressDialog.setVisible(true);
            // Captured once here; only declining the warning below lowers it, while a cancel
            // leaves it as the checker had set it.
            valid = checker.isValid();
            if (progressDialog.isCancelled()) {
                checker.destroyProcess();
            } else if (!checker.isValid()) {
                GuiHelper.showMessage(parent, "The selected directory does not contain a JVM \n" +
                        "which is usable by ZendeNo.",
                        JOptionPane.ERROR_MESSAGE);
            } else if (checker.isInterpreted()) {
                ProceedChoice choice = (ProceedChoice)GuiHelper.selectEnum(parent, "The release \"" + jvm.getRelease() +
                        "\" by vendor \"" + jvm.getVendor() + "\"\n" +
                        "has known problems and is unsupported by " + "ZendeNo" +
                        ". Profiling with \n" +
                        "this JVM may be unstable. Please get a newer release of this vendor.\n" +
                        "Do you want to proceed anyway?",
                        ProceedChoice.PROCEED, ProceedChoice.CANCEL, JOptionPane.WARNING_MESSAGE);
                if (!choice.isAffirmative()) {
                    valid = false;
                }
            }
            // When only the parent directory passed, the stored home moves up one level, e.g. a
            // chosen /opt/jdk/bin becomes /opt/jdk.
            if (valid && checker.isParentValid()) {
                jvm.setJvmHome(new File(jvm.getJvmHome()).getParent());
            }
        } else {
            Thread thread = new Thread(checker);
            thread.start();
            try {
                thread.join(JvmChecker.timeoutMillis);
            } catch (InterruptedException e) {
            }
            // join returned without the thread finishing, so the check timed out and its child
            // process is stopped.
            if (thread.isAlive()) {
                // timeout has elapsed
                checker.destroyProcess();
            }
            // Headless callers get no warning prompt, so an interpreted-only JVM counts as
            // unusable.
            valid = checker.isValid() && !checker.isInterpreted();
        }
        return valid;
    }

    public JvmChecker(JvmConfiguration jvm) {
        this(jvm, false);
    }

    public JvmChecker(JvmConfiguration jvm, boolean runVersionChecks) {
        this.jvm = jvm;
        this.runVersionChecks = runVersionChecks;
    }

    /**
     * Any failure in verify is caught, printed and kept in error with valid set false. The
     * progress dialog is then closed on the event thread, so it closes even when verify throws.
     */
    public void run() {
        try {
            verify();
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
            error = e;
        }
        if (dialog != null) {
            ScreenUtils.runOnEventThread(new Runnable() {
                public void run() {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
        }
    }

    public void setCheckParent(boolean checkParent) {
        this.checkParent = checkParent;
    }

    public void setForceCheck(boolean forceCheck) {
        this.forceCheck = forceCheck;
    }

    public void setDialog(ProgressDialog2 dialog) {
        this.dialog = dialog;
    }

    public boolean isValid() {
        return valid;
    }

    public Exception getError() {
        return error;
    }

    public boolean isInterpreted() {
        return interpreted;
    }

    public boolean isParentValid() {
        return parentValid;
    }

    public void destroyProcess() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The home path is made canonical first. The parent is tried only when checkParent is set and
     * the directory itself failed, and parentValid then marks the parent as the real home.
     */
    private void verify() throws IOException {
        String path = jvm.getJvmHome();
        path = PathUtils.resolveCanonical(path);
        checkHome(path);
        if (!valid && checkParent) {
            checkHome(new File(path).getParent());
            if (valid) {
                parentValid = true;
            }
        }
    }

    private void checkHome(String path) throws IOException {
        File dir = new File(path, "bin");
        File java = new File(dir, Flags.getJavaExecutableName());
        // Without bin/java this returns with valid unchanged, so the directory counts as not
        // usable.
        if (!java.isFile()) {
            return;
        }
        // The reporter's output lines are picked out by JVMPropertiesReporter's property index
        // constants.
        String[] properties = readProperties(java);
        String homePath = unquote(properties[JVMPropertiesReporter.HOME_PROPERTY_INDEX]);
        jvm.setHomePath(homePath);
        jvm.setVendor(properties[JVMPropertiesReporter.VENDOR_PROPERTY_INDEX]);
        jvm.setRelease(properties[JVMPropertiesReporter.RELEASE_PROPERTY_INDEX]);

        File javac = new File(dir, Flags.getJavacExecutableName());
        // A missing javac marks the installation as a JRE rather than a JDK.
        jvm.setJreOnly(!javac.isFile());
        boolean legacy = false;
        if (jvm.isVersionCheckNeeded()) {
            boolean thisVM = new File(path).equals(FrontendApplication.getInstance().getJreDir());
            String release = jvm.getRelease();
            // Reads the first and third characters of the release: "1.3.1" gives '1' and '3', so
            // false, while "1.4.2" and "9.0.4" pass.
            boolean atLeast14 = release.length() >= 3 &&
                    (release.charAt(0) > '1' || release.charAt(2) >= '4');

            // Old releases are rejected unless forceCheck is set or the directory is the JRE this
            // application runs on; otherwise legacy handling is enabled below.
            if (!forceCheck && !thisVM && !atLeast14) {
                valid = false;
                return;
            }
            legacy = true;
        }
        jvm.resolveOptions();
        // Read after resolveOptions has updated the configuration.
        interpreted = jvm.isInterpretedOnly();
        if (legacy) {
            // 1.3 releases get the "interpreted" option
            if (jvm.isLegacyRelease() && jvm.getRelease().startsWith("1.3")) {
                jvm.addOption("interpreted");
            }
        }
        if (runVersionChecks) {
            if (Flags.is64BitEnabled()) {
                // check for -d64 support
                jvm.setSupports64Bit(runCommand(new String[] {java.getAbsolutePath(),
                        "-d64", "-version"}));
            }
            // Parsed as (64-bit enabled and no -d64 support) or server forced, so the -server
            // probe runs only when 64-bit mode is unavailable or server mode is required.
            if (Flags.is64BitEnabled() && !jvm.supports64Bit() || Flags.isServerForced()) {
                // check for -server support
                jvm.setSupportsServer(runCommand(new String[] {java.getAbsolutePath(), 
                    "-server", "-version"}));
            }
        }

        // Reached only when bin/java exists, its properties were read and the release was not
        // rejected.
        valid = true;
    }

    /**
     * Strips at most one leading and one trailing double quote, so /opt/jdk wrapped in quotes
     * becomes /opt/jdk; other values pass through unchanged.
     */
    private String unquote(String one) {
        if (one.startsWith("\"")) {
            one = one.substring(1);
        }
        if (one.endsWith("\"")) {
            one = one.substring(0, one.length() - 1);
        }
        return one;
    }

    /**
     * Reports support by a zero exit code, and an interrupted wait counts as unsupported; the
     * process is stored so destroyProcess can stop it.
     */
    private boolean runCommand(String[] args) throws IOException {
        process = Runtime.getRuntime().exec(args);
        ProcessUtils.consume(process);
        try {
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private String[] readProperties(File java) throws IOException {
        // One slot per reported property, filled in output order.
        String[] properties = new String[JVMPropertiesReporter.PROPERTY_COUNT];

        process = Runtime.getRuntime().exec(buildPropertyCommand(java));
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

        int i = 0;
        while (i < properties.length) {
            String one = in.readLine();
            if (one != null) {
                properties[i++] = one;
            } else {
                try {
                    throw new IOException("Property number " + i + " could not be read");
                } catch (IllegalThreadStateException e) {
                    try {
                        synchronized(this) {
                            wait(50L);
                        }
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Builds java -classpath with the jvmtest module file, then the reporter's class name, so the
     * tested JVM runs the reporter from that module.
     */
    private String[] buildPropertyCommand(File java) {
        ArrayList<String> list = new ArrayList<>();
        list.add(java.getAbsolutePath());
        list.add("-classpath");
        list.add(FrontendApplication.getInstance().getModuleFile("jvmtest").toString());
        list.add(JVMPropertiesReporter.class.getName());
        return list.toArray(new String[list.size()]);
    }

}
