/*
 * Settings panel for the JMS probe. It has check boxes for synchronous and asynchronous message
 * recording plus a message resolution script section. The components are created in
 * createRenderer, laid out in isSkinEnabled, filled in buildContent and written back in commit.
 * The check-box values go into the JmsProbe config. The script is loaded and stored through the
 * inherited addEntries and applyEntry under the key "jmsResolver".
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JmsProbeSettings extends ProbeSettingsPanel
{

	private ProbeTableSection messageResolverScript;
	private JCheckBox syncMessagesCheckBox, asyncMessagesCheckBox;

	public JmsProbeSettings(ProbeType probeType, ProbeTablePanel probesPage)
	{
		super(probeType, probesPage);
	}

	@Override
	protected void createRenderer()
	{
		super.createRenderer();
		syncMessagesCheckBox = register(new JCheckBox("Record synchronous messages"));
		asyncMessagesCheckBox = register(new JCheckBox("Record asynchronous messages"));
		messageResolverScript = new ProbeTableSection("Message resolution script:");
	}

	@Override
	protected JComponent isSkinEnabled()
	{
		JPanel panel = (JPanel) super.isSkinEnabled();
		panel.add(bindEnabled(syncMessagesCheckBox), "newline 0, spanx, gapleft " + Dimens.INDENT);
		panel.add(bindEnabled(asyncMessagesCheckBox), "newline 0, spanx, gapleft " + Dimens.INDENT);
		// Only the section's script component is bound to the enabled state. The section itself is
		// added without bindEnabled.
		JComponent scriptSettings = messageResolverScript.getScriptComponent();
		bindEnabled(scriptSettings);
		panel.add(messageResolverScript, "newline, spanx, growx, split, gapleft " + Dimens.INDENT);
		// The help group is attached to both the script component and the section's editor
		// component.
		panel.add(new ComponentGroup("Because messages are custom objects, ZendeNo does not know how to optimally " +
				"display messages in the hot spots and event views. " +
				"By default, a message is identified via the <tt>toString()</tt> value of the destination " +
				"returned by <tt>javax.jms.Message#getJMSDestination()</tt>." +
				"<p>With the <b>message resolution script</b> you can display customized information. " +
				"The script receives a parameter \"message\" of type " +
				" <tt>java.lang.Object</tt>. This is because the JMS classes may not be available in the profiled JVM." +
				" You can cast the message to a subtype of <tt>javax.jms.Message</tt>, extract the relevant" +
				" information and return a string that will be displayed in the ZendeNo GUI.</p>",
				new JComponent[]{scriptSettings, messageResolverScript.getEditorComponent()}));
		return panel;
	}

	@Override
	protected void buildContent()
	{
		super.buildContent();
		syncMessagesCheckBox.setSelected(getSettings().isRecordSynchronous());
		asyncMessagesCheckBox.setSelected(getSettings().isRecordAsynchronous());
		// commit's applyEntry must use the same key, or the script would not round-trip between
		// load and save.
		addEntries(messageResolverScript, "jmsResolver");
		// The script context is taken from the session settings every time the content is rebuilt.
		messageResolverScript.setScriptContext(getSessionSettings().getScriptContext());
	}

	@Override
	public void commit()
	{
		super.commit();
		JmsProbe jmsProbe = getSettings();
		// The script entry is written under the same key that buildContent loaded it from.
		applyEntry(messageResolverScript, "jmsResolver");
		jmsProbe.setRecordSynchronous(syncMessagesCheckBox.isSelected());
		jmsProbe.setRecordAsynchronous(asyncMessagesCheckBox.isSelected());
	}

	@Override
	public void applyStyle()
	{
		super.applyStyle();
		// The script section is not passed to register like the check boxes are, so its style is
		// applied here directly.
		messageResolverScript.applyStyle();
	}

	private JmsProbe getSettings()
	{
		return (JmsProbe) getProbeType().getConfig();
	}

}
