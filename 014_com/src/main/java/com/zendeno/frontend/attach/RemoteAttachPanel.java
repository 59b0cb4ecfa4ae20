/*
 * Attach mode panel for a JVM on another computer, built around a connection panel that is filled
 * from the remote attach session stored in the global profiler config. createSettings turns the
 * entered connection into a new remote-attach SessionConfig and also writes it back to that stored
 * session.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session2.ErrorReporter;
import com.zendeno.frontend.remote.RemoteConnectionPanel;
import com.zendeno.frontend.session.SessionStartType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

public class RemoteAttachPanel extends AttachModePanel implements ErrorReporter
{
	private RemoteConnectionPanel attachPanel;

	public RemoteAttachPanel(AttachHost host)
	{
		super(host);
		initAttachPanel();
		initLayout();
	}

	public void showError(String text, JComponent comp)
	{
		IconLoader.showMessage(this, text, null, JOptionPane.WARNING_MESSAGE);
		comp.requestFocus();
	}

	private void initAttachPanel()
	{
		attachPanel = new RemoteConnectionPanel(this, RemoteConnectionPanel.PortMode.FULL);
		// Pre-fills the fields from the stored remote attach session.
		attachPanel.loadSettings(ProfilerConfig.getInstance().getRemoteAttachSession());
	}

	private void initLayout()
	{
		setLayout(new MigLayout("wrap, insets 0", "[grow]", "unrel[]para[]"));
		add(attachPanel, "growx");
	}

	public SessionConfig createSettings()
	{
		SessionConfig config = new SessionConfig();
		// Passing true gives the new config a session id of its own; timeout 5 and the fixed name
		// apply to every remote attach.
		config.updateSessionId(true);
		config.setSessionName("Remote attach");
		config.setType(SessionType.REMOTE_ATTACH);
		config.setTimeout(5);
		attachPanel.saveSettings(config);
		// Saving into the stored session as well means a later initAttachPanel call loads these
		// same values; saveAsync then persists the config.
		attachPanel.saveSettings(ProfilerConfig.getInstance().getRemoteAttachSession());
		ProfilerConfig.getInstance().saveAsync();
		return config;
	}

	public SessionStartType getSourceType()
	{
		return SessionStartType.TYPE_ATTACH_REMOTE;
	}

	public void prepare()
	{
	}

	public boolean isAvailable()
	{
		// Remote attach needs no local detection, so this mode always reports itself as available.
		return true;
	}

	public boolean isInputValid()
	{
		return attachPanel.validateInput();
	}

	public JvmDescriptor getAttachTarget()
	{
		// There is no JvmDescriptor for a remote target, so callers always get null here; the
		// connection details travel in createSettings instead.
		return null;
	}
}
