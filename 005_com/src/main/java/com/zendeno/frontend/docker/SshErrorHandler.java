/*
 * Shows SSH, I/O and attach errors to the user and unwraps exception chains. showException picks
 * the text by type: an SshException supplies its own title and detail, an IOException gets a
 * shortened class name, and anything else gets a generic connection-failure message. All paths end
 * in showError, which chooses between a plain message box and an error dialog with an expandable
 * note.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.alert.Alert;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JOptionPane;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

public class SshErrorHandler {
  private static final String netPackagePrefix = "java.net.";
  private static final String ioPackagePrefix = "java.io.";

  public static void showError(String title, String message) {
    // Text containing "at ", as stack traces do, or with more than ten counted line breaks goes
    // into the dialog's note; shorter text is shown in a message box.
    if (message.contains("at ") || ListUtil.count('\n', message) > 10) {
      ErrorDialog dialog = new ErrorDialog(BaseFrame.getActiveWindow());
      dialog.setTitle(title);
      dialog.setMessage(FrontendMessages.getMessage("error.occurred.with.message.label"));
      dialog.setNote(message);
      dialog.setVisible(true);
    } else {
      Resources.showMessageDialog(BaseFrame.getActiveWindow(), title, Alert.conserveSingleLineBreaks(message), JOptionPane.ERROR_MESSAGE);
    }
  }

  public static void showIoError(IOException ioe) {
    ioe.printStackTrace();
    showError(FrontendMessages.getMessage("ssh.error.io"), FrontendMessages.getMessage("ssh.error.content.io", describeIoException(ioe)));
  }

  public static String describeIoException(IOException ioe) {
    if (ioe.getClass().equals(IOException.class)) {
      return Objects.requireNonNullElse(ioe.getMessage(), "<none>");
    } else {
      String name = ioe.getClass().getName();
      if (name.startsWith(netPackagePrefix)) {
        name = name.substring(netPackagePrefix.length());
      } else if (name.startsWith(ioPackagePrefix)) {
        name = name.substring(ioPackagePrefix.length());
      }
      String message = ioe.getMessage();
      if (message != null) {
        return name + ": " + message;
      } else {
        return name;
      }
    }
  }

  public static void showSshError(SshException sshException) {
    showError(sshException.getTitle(), sshException.getDetail());
  }

  public static void showException(Exception exception) {
    if (exception instanceof SshException) {
      exception.printStackTrace();
      showSshError((SshException) exception);
    } else if (exception instanceof IOException) {
      showIoError((IOException) exception);
    } else {
      exception.printStackTrace();
      showError(FrontendMessages.getMessage("ssh.error.connection.failed"), FrontendMessages.getMessage("ssh.error.content.connection.failed", FrontendMessages.getMessage("error.message.was"), exception.toString()));
    }
  }

  /**
   * Walks to the innermost cause; the identity set stops the walk at a cycle. Errors and
   * Exceptions are thrown as they are, and other Throwables are wrapped in RuntimeException.
   */
  public static void rethrow(Throwable t) throws Exception {
    Throwable c = t;
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    while (c.getCause() != null && seen.add(c)) {
      c = c.getCause();
    }
    if (c instanceof Error) {
      throw (Error) c;
    } else if (c instanceof Exception) {
      throw (Exception) c;
    } else {
      throw new RuntimeException(c);
    }
  }

  public static void showAttachError(AttachFailure attachFailure, boolean linux, boolean macOS, SshAgentDeployer deployer) {
    String jvmName = attachFailure.getJvmName();
    if (jvmName == null || jvmName.isEmpty()) {
      showError(FrontendMessages.getMessage("ssh.error.attach"), FrontendMessages.getMessage("ssh.error.content.attach") + "\n\n" + FrontendMessages.getMessage("error.message.was") + " " + attachFailure.getErrorName() + ": " + attachFailure.getErrorMessage());
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(FrontendMessages.getMessage("selected.jvm.started.by.0", jvmName)).append("\n\n");
      String title;
      // With an open shell only the generic attach title is used; otherwise the text suggests
      // switching users, by SSH on Linux and macOS.
      if (deployer != null && deployer.getShell() != null) {
        title = FrontendMessages.getMessage("ssh.error.attach");
      } else {
        title = FrontendMessages.getMessage("ssh.error.different.user.required");
        if (linux || macOS) {
          sb.append(FrontendMessages.getMessage("connect.as.user.via.ssh"));
        } else {
          sb.append(FrontendMessages.getMessage("click.switch.user"));
        }
      }
      sb.append("\n\nThe error was: ").append(attachFailure.getErrorName()).append(": ").append(attachFailure.getErrorMessage());
      showError(title, sb.toString());
    }
  }
}
