/*
 * Attach panel listing the JVMs running on this machine, with a Windows-only toggle that also
 * pulls in service processes. loadJvms turns each attach-provider entry into a JavaProcess and,
 * when the toggle is on, asks a service helper to append service processes, running it under a
 * progress dialog unless the process is already elevated. Any helper failure unchecks the toggle
 * on the event thread and shows a message, except after an elevation error or cancel.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ProgressDialog;
import com.install4j.api.Util;
import com.zendeno.attach.AttachDirectories;
import com.zendeno.attach.JavaProcess;
import com.zendeno.attach.ServiceHelperClient;
import com.zendeno.attach.proxy.attach.AttachProxyEntry;
import com.zendeno.attach.proxy.attach.VirtualMachineProxy;
import com.zendeno.elevation.ElevationCheck;
import com.zendeno.elevation.ElevationException;
import com.zendeno.elevation.ServiceHelperException;
import com.zendeno.frontend.Dialogs;
import com.zendeno.platform.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class LocalAttachPanel extends AbstractAttachPanel {
  public static final String SHOW_SERVICES_BUTTON = "showServicesButton";

  private static final Icon shieldIcon = Dialogs.loadIcon("shield_16.png");

  private JToggleButton servicesToggle;
  /**
   * Guards the services-toggle check and the helper call inside loadJvms.
   */
  private final Object lock = new Object();
  /**
   * True only while the helper runs behind a progress dialog; while set, loadJvms does not start
   * the helper again.
   */
  private boolean helperRunning = false;

  public LocalAttachPanel(AttachHost attachHost) {
    super(attachHost);
    buildUi();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    servicesToggle = new JToggleButton("Show Services", shieldIcon, false);
    servicesToggle.setName(SHOW_SERVICES_BUTTON);
    // The services toggle is only shown on Windows.
    servicesToggle.setVisible(Util.isWindows());
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    servicesToggle.addActionListener(e -> refreshJvms());
  }

  @Override
  protected void addExtraComponents() {
    super.addExtraComponents();
    add(servicesToggle, "gapleft push");
  }

  @Override
  protected List<JavaProcess> loadJvms() {
    VirtualMachineProxy.Provider provider = VirtualMachineProxy.Provider.getStatic();
    List<AttachProxyEntry> jvmList = provider.list();

    final List<JavaProcess> jvms = new ArrayList<JavaProcess>();
    for (AttachProxyEntry entry : jvmList) {
      try {
        // Entries that throw IOException are dropped, so the list holds only processes that could
        // be described.
        jvms.add(JavaProcess.forDescriptor(entry));
      } catch (IOException ignored) {
      }
    }
    synchronized (lock) {
      if (servicesToggle.isSelected() && !helperRunning) {
        // The callable appends to the same jvms list that is returned, so service processes end up
        // next to the ordinary ones.
        Callable callable = () -> {
          ServiceHelperClient.addServiceProcesses(jvms);
          return null;
        };
        try {
          if (!ElevationCheck.isElevated()) {
            helperRunning = true;
            // Without elevation the helper runs behind a progress dialog owned by this panel's
            // window; cancelling it is handled like an elevation failure.
            ProgressDialog.runTask(callable, "Please wait ...", SwingUtilities.getWindowAncestor(this));
          } else {
            callable.call();
          }
          helperRunning = false;
        } catch (ElevationException | ProgressDialog.CanceledException ignored) {
          // A null message unchecks the toggle without showing a dialog.
          showServicesError(null);
        } catch (ServiceHelperException e1) {
          showServicesError("Could not start service helper. You would have to run ZendeNo as Administrator.");
        } catch (Exception e2) {
          e2.printStackTrace();
          showServicesError("An error occurred while connecting to the service helper");
        }
      }
    }
    return jvms;
  }

  private void showServicesError(String errorMessage) {
    EditorUiUtils.invokeLater(() -> {
      servicesToggle.setSelected(false);
      helperRunning = false;
      if (errorMessage != null) {
        Dialogs.showMessage(this, "Services cannot be shown", errorMessage, 0);
      }
    });
  }

  @Override
  protected String getWarningText() {
    return "{Warning\\::b} attach functionality may be broken on your system";
  }

  @Override
  protected String getNoJvmsText() {
    return "No running JVMs have been detected that have been started by the current user. If you think that this is incorrect, please perform the following trouble-shooting steps:"
        + "<ol>"
        + "<li>Close ZendeNo</li>"
        + "<li>Open the folder <b>" + getHsperfDataPath() + "</li>"
        + "<li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the folder and restart the JVM that you would like to profile, then restart ZendeNo and try again.</li>"
        + "</ol>";
  }

  private String getHsperfDataPath() {
    // Joins temp dir, hsperfdata_ and the user name, taken from USERNAME on Windows and USER
    // elsewhere; with temp dir /tmp/ and user dev the result is /tmp/hsperfdata_dev. No separator
    // is inserted, so the temp dir value must already end with one.
    StringBuilder sb = new StringBuilder();
    sb.append(AttachDirectories.getTempDir());
    sb.append("hsperfdata_");
    sb.append(System.getenv(Platform.CURRENT.isWindows() ? "USERNAME" : "USER"));
    return sb.toString();
  }
}
