/*
 * A remote connection panel for attaching to a profiling agent, built on the generic
 * RemoteConnectionPanel and filling in its hooks: port label, default port, SSH configuration,
 * model and help texts. A RemoteAttachOptions sub-panel adds the port row and extra options, and
 * load, save and validation are passed on to it after the base class has handled its own part.
 * Settings passed in must be Session instances, because both load and save cast to Session.
 */
package com.zendeno.frontend.remoteattach;

import com.welneria.framework.gui.FocusErrorAction;
import com.welneria.remote.type.ConnectionSettings;
import com.welneria.remote.type.SshTunnelConfig;
import com.welneria.remote.ui.ConnectionModel;
import com.welneria.remote.ui.RemoteConnectionPanel;
import com.install4j.api.Util;
import com.zendeno.session.Session;
import com.zendeno.core.remote.AgentSshConfig;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

public class RemoteAttachPanel extends RemoteConnectionPanel
{
	private RemoteAttachOptions optionsPanel;

	public RemoteAttachPanel(PanelStyle style, boolean includeNoFilter)
	{
		// No focus error action is supplied in this form; the base class receives null.
		this(null, style, includeNoFilter);
	}

	public RemoteAttachPanel(FocusErrorAction focusErrorAction,
							 PanelStyle style, boolean includeNoFilter)
	{
		super(focusErrorAction, style, includeNoFilter);
	}

	@Override
	protected void buildComponents()
	{
		super.buildComponents();
		// The options panel is told to use its compact form when this panel is compact, and its
		// description panel replaces the base description.
		optionsPanel = new RemoteAttachOptions(getStyle() == PanelStyle.COMPACT);
		setDescription(optionsPanel.getDescriptionPanel());
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		// The port row starts a new layout row; the options panel after it stretches horizontally.
		add(optionsPanel.getPortRow(), "newline");
		add(optionsPanel, "growx");
	}

	@Override
	protected void onHyperlink(String hash)
	{
		// The anchor hash is ignored: every link opens the download URL, and the direct
		// description contains only one link.
		Util.showUrl(FrontendApplication.DOWNLOAD_URL);
	}

	@Override
	protected String getPortLabel()
	{
		return FrontendMessages.getMessage("profiling.port.label");
	}

	@Override
	protected int getDefaultPort()
	{
		return 8849;
	}

	@Override
	protected SshTunnelConfig createSshConfig()
	{
		return new AgentSshConfig();
	}

	@Override
	protected ConnectionModel createModel()
	{
		// The model is told whether a port field is shown, so port handling stays consistent with
		// the visible UI.
		return new RemoteAttachModel(isShowPort());
	}

	@Override
	protected String getSshDescription()
	{
		// The {0} placeholder is filled with the agent install directory, so the text reads that
		// the agent is installed in $HOME/.zendeno14.
		return FrontendMessages.buildHtml("remote.attach.connection.ssh",
				"The profiling agent setup on the remote side can be done automatically on all supported non-" +
						"Windows platforms. The profiling agent will be installed in <tt>{0,comment:directory path}</tt>" +
				"<p>If the profiling agent is already loaded in the target JVM, you can configure a " +
				"specific profiling port.</p>").format("$HOME/.zendeno14");
	}

	@Override
	protected String getDirectDescription()
	{
		String s = FrontendMessages.getText("remote.attach.connection.direct",
				"If the profiling agent is not yet loaded in the target JVM, "
				+ "<a href=\"#download\">download</a> the ZendeNo archive, extract it on the remote machine and execute<p>&nbsp;&nbsp;<b>bin/jpenable</b></p>"
				+ "<p>to prepare the JVM for profiling.</p>"
				+ "<p>Take note of the assigned profiling port printed by jpenable and enter it here.</p>"
				+ "<p>If the connection times out, check local, intermediate and remote firewalls. To "
				+ "circumvent firewalls, you can set up an SSH tunnel.</p>");
		if (getStyle() == PanelStyle.COMPACT)
		{
			// The compact style gets no hyperlinks: each anchor is replaced by its inner text, so
			// <a href="#download">download</a> becomes plain download. The lazy (.*?) stops each
			// match at the first closing tag that follows.
			s = s.replaceAll("<a[^>]+>(.*?)</a>", "$1");
		}
		return s;
	}

	@Override
	public void loadSettings(ConnectionSettings settings)
	{
		super.loadSettings(settings);
		// Throws ClassCastException if the settings object is not a Session.
		Session session = (Session) settings;
		optionsPanel.loadSettings(session);
	}

	@Override
	public void saveSettings(ConnectionSettings settings)
	{
		super.saveSettings(settings);
		Session session = (Session) settings;
		optionsPanel.saveSettings(session);
	}

	@Override
	public boolean isInputValid()
	{
		// The options panel is checked first; because of the short-circuit, base validation runs
		// only when the options are valid.
		return optionsPanel.validate(getErrorAction()) && super.isInputValid();
	}
}
