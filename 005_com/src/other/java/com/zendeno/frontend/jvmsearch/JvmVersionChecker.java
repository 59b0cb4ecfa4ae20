/*
 * Checks whether a configured Java home holds a usable JVM and fills the Jre settings with its
 * vendor, version, architecture and JRE or JDK kind. probeJvm looks for bin/java, starts it on
 * JVMPropertiesReporter and reads one output line per property. If that fails and resolveParent is
 * set, detectJvm retries one directory up. checkJvm runs the check behind a wait dialog when a
 * parent component is given, or on a plain thread with a 13 second limit otherwise. The process
 * field holds whichever child process was started last, and cancel destroys that one.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.archive.ProcessOutputGobbler;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialog;
import com.welneria.framework.listener.PathUtils;
import com.install4j.api.Util;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.jvmtest.JVMPropertiesReporter;
import com.zendeno.settings3.Jre;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmVersionChecker implements Runnable {

    private Jre settings;
    private boolean linuxCheck;
    private WaitDialog progressDialog;

    /**
     * The third argument goes to the constructor as linuxCheck, not to setResolveParent; with a
     * parent component resolveParent is always switched on, and without one it stays false.
     */
    public static boolean checkJvm(Jre settings, JComponent parent, boolean resolveParent) {
        JvmVersionChecker checker = new JvmVersionChecker(settings, resolveParent);
        boolean result;
        if (parent != null) {
            checker.setResolveParent(true);
            WaitDialog waitDialog;
            // The wait dialog is owned by the nearest enclosing BaseDialog, or by the nearest
            // BaseFrame when there is none.
            BaseDialog parentDialog = (BaseDialog) SwingUtilities.getAncestorOfClass(BaseDialog.class, parent);
            if (parentDialog != null) {
                waitDialog = new WaitDialog(
                        parentDialog, Messages2.getString("please.wait.title"), false,
                        FrontendMessages.getMessage("checking.java.virtual.machine.label"), null, true, checker, null);
            } else {
                BaseFrame parentFrame = (BaseFrame) SwingUtilities.getAncestorOfClass(BaseFrame.class, parent);
                waitDialog = new WaitDialog(
                        parentFrame, Messages2.getString("please.wait.title"), false,
                        FrontendMessages.getMessage("checking.java.virtual.machine.label"), null, true, checker, null);
            }
            checker.setProgressDialog(waitDialog);
            waitDialog.setVisible(true);
            // The result is read as soon as setVisible returns; run hides and disposes the wait
            // dialog when it finishes.
            result = checker.isValid();
            if (waitDialog.isCancelled()) {
                checker.cancel();
            } else if (!checker.isValid()) {
                DialogUtil.showMessage(parent,
                        FrontendMessages.getMessage("jvm.not.usable.alert"), null, JOptionPane.ERROR_MESSAGE);
            }
            // Example: a home entered as /opt/jdk/bin fails because /opt/jdk/bin/bin/java does not
            // exist, the parent /opt/jdk passes, and the stored home becomes /opt/jdk.
            if (result && checker.isFoundInParent()) {
                File jvmPath = new File(settings.getJavaHome());
                settings.setJavaHome(jvmPath.getParent());
            }
        } else {
            Thread thread = new Thread(checker);
            thread.start();
            try {
                // An interrupt is ignored; the alive check below then treats it the same way as a
                // timeout.
                thread.join(TIMEOUT_MS);
            } catch (InterruptedException e) {
                // ignore
            }
            // After 13000 ms a JVM that is still running is killed through its process, and the
            // result is whatever valid holds at that moment.
            if (thread.isAlive()) {
                // JVM does not return, needs to be terminated
                checker.cancel();
            }
            result = checker.isValid();
        }
        return result;
    }

    /**
     * Set to true only as the last step of probeJvm, so a missing java executable or any exception
     * leaves it false.
     */
    private boolean valid = false;
    private boolean resolveParent = false;
    /**
     * True only when the JVM was found in the parent of the configured home rather than in the
     * home itself.
     */
    private boolean foundInParent = false;
    private Process process;
    private Exception error;

    public static final int TIMEOUT_MS = 13000;

    public JvmVersionChecker(Jre settings, boolean linuxCheck) {
        this.settings = settings;
        this.linuxCheck = linuxCheck;
    }

    @Override
    public void run() {
        try {
            detectJvm();
        } catch (Exception e) {
            // Any failure, including an IOException from starting a process, is kept in error
            // rather than thrown, so checkJvm only sees isValid.
            valid = false;
            error = e;
        }
        // The dialog is hidden on the event thread and run waits for it, so the dialog is gone
        // before run returns.
        if (progressDialog != null) {
            SwingLafUtils.runAndWait(() -> {
                progressDialog.setVisible(false);
                progressDialog.dispose();
            });
        }
    }

    public void setResolveParent(boolean resolveParent) {
        this.resolveParent = resolveParent;
    }

    public void setProgressDialog(WaitDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public boolean isValid() {
        return valid;
    }

    public Exception getError() {
        return error;
    }

    public boolean isFoundInParent() {
        return foundInParent;
    }

    /**
     * Destroys only the process most recently started by readProperties or runCommand; it does
     * nothing if no process has been started.
     */
    public void cancel() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void detectJvm() throws IOException {
        // The normalized path is used for both probes, and the parent directory is derived from it
        // rather than from the raw setting.
        String javaHome = PathUtils.normalize(settings.getJavaHome());
        probeJvm(javaHome);
        if (!valid && resolveParent) {
            String parent = new File(javaHome).getParent();
            probeJvm(parent);
            if (valid) {
                foundInParent = true;
            }
        }
    }

    private void probeJvm(String javaHome) throws IOException {
        File binDir = new File(javaHome, "bin");
        File javaFile = new File(binDir, SystemEnvironment.getJavaExecutable());
        // A missing executable is not an error: the method returns with valid still false, which
        // lets detectJvm go on to try the parent.
        if (!javaFile.isFile()) {
            // not even java exists, on purpose no exception
            return;
        }
        String[] props = readProperties(javaFile);
        // The indices come from JVMPropertiesReporter and must match the order in which it prints
        // its lines.
        String vendor = stripQuotes(props[JVMPropertiesReporter.VENDOR_INDEX]);
        settings.setVendor(vendor);
        settings.setVersion(props[JVMPropertiesReporter.VERSION_INDEX]);
        String arch = props[JVMPropertiesReporter.ARCH_INDEX];
        settings.setArch(arch);

        File javadocFile = new File(binDir, SystemEnvironment.getJavadocExecutable());
        // A home without the javadoc executable is recorded as a JRE, and a home with it as a JDK.
        boolean jre = !javadocFile.isFile();
        settings.setJre(jre);

        settings.updateName();

        // Only on Linux, with linuxCheck set and a JVM without a modern version, selected becomes
        // true when java -server -version exits with 0.
        if (linuxCheck && Util.isLinux()) {
            if (!settings.hasModernVersion()) {
                // Linux only: check by running with the -server flag
                String[] cmd = {javaFile.getAbsolutePath(), "-server", "-version"};
                settings.setSelected(runCommand(cmd));
            }
        }
        valid = true;
    }

    /**
     * Removes at most one leading and one trailing quote: "\"x\"" becomes "x", while a lone "\""
     * becomes an empty string because nothing is left to end with a quote.
     */
    private String stripQuotes(String s) {
        if (s.startsWith("\"")) {
            s = s.substring(1);
        }
        if (s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private boolean runCommand(String[] cmd) throws IOException {
        process = Runtime.getRuntime().exec(cmd);
        // The output is drained so the child cannot block on a full pipe before waitFor returns.
        ProcessOutputGobbler.capture(process);
        try {
            int exitValue = process.waitFor();
            return exitValue == 0;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private String[] readProperties(File java) throws IOException {
        // Sized to PROPERTY_COUNT and filled in output order, with line i going into slot i.
        String[] result = new String[JVMPropertiesReporter.PROPERTY_COUNT];
        String[] cmd = buildCommand(java);
        process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        int i = 0;
        while (i < JVMPropertiesReporter.PROPERTY_COUNT) {
            String line = reader.readLine();
            // At end of stream the loop pauses 50 ms and reads again rather than returning early.
            if (line != null) {
                result[i++] = line;
            } else {
                try {
                    throw new IOException("Property number " + i + " could not be read");
                } catch (IllegalThreadStateException e) {
                }
                try {
                    synchronized (this) {
                        this.wait(50);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return result;
    }

    private String[] buildCommand(File java) {
        ArrayList<String> list = new ArrayList<>();
        list.add(java.getAbsolutePath());
        list.add("-classpath");
        // The classpath points at the platform directory resolved from this key, so the reporter
        // class runs inside the JVM being probed and prints that JVM's properties.
        list.add(ProfilerPaths.resolvePlatformDir("zendeno.zendeno.jvmtest.main").toString());
        list.add(JVMPropertiesReporter.class.getName());
        return list.toArray(new String[0]);
    }


}
