/*
 * Decides whether a directory is a usable Java home by launching its launcher and reading the
 * properties it prints. run executes checkJavaHome, which tries the directory and, when
 * searchParent is set and the first try fails, its parent. The outcome is left in flags that
 * callers read afterwards through the getters. verify drives one check either under a progress
 * dialog, with user messages and a confirmation for unsupported releases, or on a plain thread
 * with a timeout. Each child process is kept in a field so destroyProcess can end it from another
 * thread.
 */
package com.zendeno.frontend.jvmlist;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.ProgressDialog;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.process.ProcessHelper;
import com.welneria.framework.util.PathUtils;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.IconLoader;
import com.zendeno.jvmtest.JVMPropertiesReporter;
import com.zendeno.platform.PlatformUtils;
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
   * The third argument goes to the constructor as deepCheck. With a parent component, searchParent
   * is always switched on; without one it stays off.
   */
  public static boolean verify(JreInstall jvm, JComponent parent, boolean searchParent) {
    JvmChecker checker = new JvmChecker(jvm, searchParent);
    boolean ok;
    if (parent != null) {
      checker.setSearchParent(true);
      ProgressDialog progressDialog;
      StackedDialog stackedDialog = (StackedDialog) SwingUtilities.getAncestorOfClass(StackedDialog.class, parent);
      if (stackedDialog != null) {
        progressDialog = new ProgressDialog(stackedDialog, "Please wait", false, "Checking Java virtual machine", null, true, checker, null);
      } else {
        CascadingFrame cascadingFrame = (CascadingFrame) SwingUtilities.getAncestorOfClass(CascadingFrame.class, parent);
        progressDialog = new ProgressDialog(cascadingFrame, "Please wait", false, "Checking Java virtual machine", null, true, checker, null);
      }
      checker.setProgressDialog(progressDialog);
      progressDialog.setVisible(true);

      ok = checker.isUsable();
      // When the progress dialog reports finished, any running probe is destroyed and no message
      // is shown. Otherwise the user is told about an unusable directory or asked to confirm an
      // unsupported release, and declining makes the result false.
      if (progressDialog.isFinished()) {
        checker.destroyProcess();
      } else {
        if (!checker.isUsable()) {
          IconLoader.showMessage(parent, "The selected directory does not contain a JVM which is usable by ZendeNo.", null, JOptionPane.ERROR_MESSAGE);
        } else {
          if (checker.isUnsupported()) {
            if (!((ProceedOption) IconLoader.showEnumOption(parent, "Confirm unsupported JVM", "The release \"" + jvm.getVersion() + "\" by vendor \"" + jvm.getVendor() + "\"\n" + "has known problems and is unsupported by " + "ZendeNo" + ". Profiling with \n" + "this JVM may be unstable. Please get a newer release of this vendor.\n" + "Do you want to proceed anyway?", ProceedOption.PROCEED, ProceedOption.CANCEL, JOptionPane.WARNING_MESSAGE)).isProceed()) {
              ok = false;
            }
          }
        }
      }
      // When the JVM was found one level up, the stored home moves to that parent. For example, a
      // selected /opt/jdk/bin fails (no /opt/jdk/bin/bin), the parent /opt/jdk succeeds, and the
      // home becomes /opt/jdk.
      if (ok && checker.isParentUsable()) {
        jvm.setJavaHome(new File(jvm.getJavaHome()).getParent());
      }
    } else {
      // Without a parent, the check runs on a new thread and the caller waits at most
      // TIMEOUT_MILLIS (13 seconds); a check still running has its probe destroyed. On this path
      // an unsupported JVM counts as not usable.
      Thread thread = new Thread(checker);
      thread.start();
      try {
        thread.join(JvmChecker.TIMEOUT_MILLIS);
      } catch (InterruptedException e) {
        // ignore
      }
      if (thread.isAlive()) {
        checker.destroyProcess();
      }
      ok = checker.isUsable() && !checker.isUnsupported();
    }
    return ok;
  }

  public static final int TIMEOUT_MILLIS = 13 * 1000;

  private JreInstall jvm;
  private boolean updateHome = false;
  private ProgressDialog progressDialog;
  /**
   * The result flags are written by the checking thread and read by the caller after the join or
   * after the dialog returns.
   */
  private boolean usable = false;
  private boolean unsupported = false;
  private boolean searchParent = false;
  private boolean deepCheck = false;
  private boolean parentUsable = false;

  /**
   * Holds the most recent child process; each probe overwrites it, so destroyProcess reaches only
   * the latest one.
   */
  private Process process;
  private Exception error;

  public JvmChecker(JreInstall jvm) {
    this(jvm, false);
  }

  public JvmChecker(JreInstall jvm, boolean deepCheck) {
    this.jvm = jvm;
    this.deepCheck = deepCheck;
  }

  /**
   * Any exception marks the JVM unusable and is kept for getError. The progress dialog, if one was
   * set, is then hidden and disposed on the event thread.
   */
  @Override
  public void run() {
    try {
      checkJavaHome();
    } catch (Exception ex) {
      usable = false;
      error = ex;
    }
    if (progressDialog != null) {
      SwingLafUtils.runOnEdt(() -> {
        progressDialog.setVisible(false);
        progressDialog.dispose();
      });
    }
  }

  public void setSearchParent(boolean searchParent) {
    this.searchParent = searchParent;
  }

  public void setUpdateHome(boolean updateHome) {
    this.updateHome = updateHome;
  }

  public void setProgressDialog(ProgressDialog progressDialog) {
    this.progressDialog = progressDialog;
  }

  public boolean isUsable() {
    return usable;
  }

  public Exception getError() {
    return error;
  }

  public boolean isUnsupported() {
    return unsupported;
  }

  public boolean isParentUsable() {
    return parentUsable;
  }

  public void destroyProcess() {
    if (process != null) {
      try {
        process.destroy();
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  /**
   * The home is normalized first. The parent is tried only after the first attempt fails, and
   * parentUsable records that the match came from the parent.
   */
  private void checkJavaHome() throws IOException {
    String javaHomeDir = PathUtils.normalize(jvm.getJavaHome());
    checkHome(javaHomeDir);
    if (!usable && searchParent) {
      checkHome(new File(javaHomeDir).getParent());
      if (usable) parentUsable = true;
    }
  }

  /**
   * Requires bin/<javaw> to be a regular file, otherwise returns with usable still false. It reads
   * version, vendor and runtime info into jvm, marks it a JRE when the tool named by
   * getJavadocName is missing from bin, and lets JreInstall derive its modes. usable is set only
   * at the end, so any IOException on the way leaves it false.
   */
  private void checkHome(String javaHomeDir) throws IOException {
    File binDir = new File(javaHomeDir, "bin");
    File javawFile = new File(binDir, PlatformUtils.getJavawName());
    if (!javawFile.isFile()) {
      return;
    }

    String[] props = readProperties(javawFile);
    String version = stripQuotes(props[JVMPropertiesReporter.VERSION_INDEX]);
    jvm.setVersion(version);
    jvm.setVendor(props[JVMPropertiesReporter.VENDOR_INDEX]);
    jvm.setRuntimeInfo(props[JVMPropertiesReporter.RUNTIME_INFO_INDEX]);
    File javacFile = new File(binDir, PlatformUtils.getJavadocName());
    jvm.setJre(!javacFile.isFile());
    jvm.updateModes();
    unsupported = jvm.isUnsupported();
    if (deepCheck) {
      if (Util.isSolaris() && !jvm.hasKnownModes()) {
        jvm.set64BitSupported(runCommand(new String[] {javawFile.getAbsolutePath(), "-d64", "-version"}));
      }
      // On Solaris the -server probe runs only if the -d64 probe failed; on Linux it runs whenever
      // the modes are still unknown.
      if (((Util.isSolaris() && !jvm.is64BitSupported()) || Util.isLinux()) && !jvm.hasKnownModes()) {
        jvm.setServerSupported(runCommand(new String[] { javawFile.getAbsolutePath(), "-server", "-version" }));
      }
    }
    usable = true;
  }

  /**
   * Removes at most one quote at each end, so a quoted "1.8.0_201" becomes the bare version.
   */
  private String stripQuotes(String version) {
    if (version.startsWith("\"")) {
      version = version.substring(1);
    }
    if (version.endsWith("\"")) {
      version = version.substring(0, version.length() - 1);
    }
    return version;
  }

  /**
   * ProcessHelper.consumeOutput is called before waitFor. The result is true only for exit code 0,
   * and an interrupt counts as false.
   */
  private boolean runCommand(String[] command) throws IOException {
    process = Runtime.getRuntime().exec(command);
    ProcessHelper.consumeOutput(process);
    try {
      return process.waitFor() == 0;
    } catch (InterruptedException e) {
      return false;
    }
  }

  /**
   * Reads exactly PROPERTY_COUNT lines from the probe's standard output, one property per line,
   * indexed by JVMPropertiesReporter's constants. If the stream ends early, an IOException naming
   * the missing property number propagates out of checkHome.
   */
  private String[] readProperties(File javawFile) throws IOException {
    String[] result = new String[JVMPropertiesReporter.PROPERTY_COUNT];
    process = Runtime.getRuntime().exec(buildPropertyCommand(javawFile));
    BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
    int count = 0;
    while (count < result.length) {
      String s = r.readLine();
      if (s != null) {
        result[count++] = s;
      } else {
        try {
          throw new IOException("Property number " + count + " could not be read");
        } catch (IllegalThreadStateException ex) {
          try {
            synchronized (this) {
              wait(50);
            }
          } catch (InterruptedException e) {
            // ignore
          }
        }
      }
    }
    return result;
  }

  /**
   * Builds the command line: the launcher, then -classpath with the jvmtest_main path from
   * AttachPaths, then the JVMPropertiesReporter class name as the main class.
   */
  private String[] buildPropertyCommand(File javavFile) {
    ArrayList result = new ArrayList();
    result.add(javavFile.getAbsolutePath());
    result.add("-classpath");
    result.add(AttachPaths.getClassPath("jvmtest_main").toString());
    result.add(JVMPropertiesReporter.class.getName());
    return (String[]) result.toArray(new String[result.size()]);
  }

}
