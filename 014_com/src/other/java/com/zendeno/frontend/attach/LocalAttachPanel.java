/*
 * Attach mode panel that lists the JVMs on this machine, adding a toggle shown only on Windows
 * that also lists JVMs running as services. loadJvms opens a descriptor for each locally
 * registered VM. While the toggle is on, it then asks the service helper to add service JVMs,
 * first connecting under a progress dialog when no connection exists. Failures switch the toggle
 * off and report through the event thread. The panel also supplies the warning text and the
 * troubleshooting message shown when no JVMs are found.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ProgressDialogs;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.attach.ServiceHelper;
import com.zendeno.attach.vm.local.LocalVmDescriptor;
import com.zendeno.attach.vm.local.LocalVmRegistry;
import com.zendeno.elevation.ElevationCancelledException;
import com.zendeno.elevation.ElevationFailedException;
import com.zendeno.elevation.ServiceHelperConnection;
import com.zendeno.frontend.IconLoader;
import com.zendeno.platform.PlatformUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class LocalAttachPanel extends JvmAttachPanel {
	public static final String SHOW_SERVICES_BUTTON = "showServicesButton";
	private static final Icon shieldIcon = IconLoader.loadIcon("shield_16.png");

	private JToggleButton servicesButton;
	/**
	 * lock guards the service-helper step; connecting is true while a connection attempt runs, and
	 * loadJvms skips the service step while it is set.
	 */
	private final Object lock = new Object();
	private boolean connecting = false;

	public LocalAttachPanel(AttachHost host) {
		super(host);
		initComponents();
	}

	protected void createComponents() {
		super.createComponents();
		servicesButton = new JToggleButton("Show Services", shieldIcon, false);
		servicesButton.setName(SHOW_SERVICES_BUTTON);
		// The toggle is hidden, though still created, on platforms other than Windows.
		servicesButton.setVisible(Util.isWindows());
	}

	protected void addListeners() {
		super.addListeners();
		// Switching the toggle reloads the list, which adds or leaves out service JVMs.
		servicesButton.addActionListener(evt -> refreshJvmList());
	}

	protected void addExtraComponents() {
		super.addExtraComponents();
		add(servicesButton, "gapleft push");
	}

	protected List<JvmDescriptor> loadJvms() {
		List<LocalVmDescriptor> jvms = LocalVmRegistry.Provider.getStatic().list();
		List<JvmDescriptor> result = new ArrayList<>();
		for (LocalVmDescriptor jvm : jvms) {
			try {
				// A VM that fails to open with an IOException is left out of the result, and the
				// rest are still listed.
				result.add(JvmDescriptor.open(jvm));
			} catch (IOException e) {
				// JVMs that cannot be opened are skipped
			}
		}

		// add the JVMs that run as services through the service helper
		synchronized (lock) {
			// Service JVMs are added only while the toggle is on and no connection attempt is
			// already under way.
			if (servicesButton.isSelected() && !connecting) {
				Callable<Object> task = () -> {
					ServiceHelper.addServiceJvms(result);
					return null;
				};

				try {
					if (!ServiceHelperConnection.isConnected()) {
						// Set before the progress dialog runs, so a reload during the connection
						// skips this step.
						connecting = true;
						ProgressDialogs.runWithProgress(task, "Please wait ...", SwingUtilities.getWindowAncestor(this));
					} else {
						// With a live connection, the task runs directly on the calling thread
						// with no progress dialog.
						task.call();
					}
					// Reached only on success; on failure, showError clears the flag instead.
					connecting = false;
				} catch (ElevationCancelledException | ProgressDialogs.CancelledException e) {
					// Cancelling turns the toggle off without showing a message.
					showError(null);
				} catch (ElevationFailedException e2) {
					showError("Could not start service helper. You would have to run ZendeNo as Administrator.");
				} catch (Exception e) {
					e.printStackTrace();
					showError("An error occurred while connecting to the service helper");
				}
			}
		}

		return result;
	}

	private void showError(String msg) {
		// The toggle and the flag are reset on the event thread, and a message is shown only when
		// msg is non-null.
		IconLoader.runOnEventThread(() -> {
			servicesButton.setSelected(false);
			connecting = false;
			if (msg != null) {
				IconLoader.showMessage(this, "Services cannot be shown", msg, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	protected String getWarningText() {
		return "{Warning\\::b} attach functionality may be broken on your system";
	}

	protected String getNoJvmsMessage() {
		return "No running JVMs have been detected that have been started by the current user. If you think that this is incorrect, please perform the following trouble-shooting steps:" +
			"<ol>" +
			"<li>Close ZendeNo</li>" +
			"<li>Open the folder <b>" + getPerfDataFolder() + "</li>" +
			"<li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the folder " +
			"and restart the JVM that you would like to profile, then restart ZendeNo and try again.</li>" +
			"</ol>";
	}

	private String getPerfDataFolder() {
		StringBuilder buf = new StringBuilder();
		// The temp directory is used as given, with no separator added: a value of /tmp/ and user
		// dev give /tmp/hsperfdata_dev.
		buf.append(AttachPaths.queryTempDir());
		buf.append("hsperfdata_");
		// Reads USERNAME on Windows and USER elsewhere; if the variable is unset, StringBuilder
		// appends "null".
		buf.append(System.getenv(PlatformUtils.current.isWindows() ? "USERNAME" : "USER"));
		return buf.toString();
	}
}
