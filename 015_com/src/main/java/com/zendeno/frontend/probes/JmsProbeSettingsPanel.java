/*
 * Extends the shared probe config panel with JMS options: two checkboxes that choose whether
 * synchronous and asynchronous messages are recorded, and a script editor for a message resolution
 * script. The checkboxes map to JmsProbeSettings, and the script is stored under the key
 * "jmsResolver" through loadScriptEditor and saveScriptEditor. close disposes the script editor
 * after the base class has closed.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.settings.JmsProbeSettings;
import com.zendeno.core.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JmsProbeSettingsPanel extends ProbeConfigPanel
{
    private ScriptEditorField resolverScriptField;
    private JCheckBox syncMessagesBox;
    private JCheckBox asyncMessagesBox;

    public JmsProbeSettingsPanel(Probe probe, ProbeConfigView ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        syncMessagesBox = registerComponent(new JCheckBox("Record synchronous messages"));
        asyncMessagesBox = registerComponent(new JCheckBox("Record asynchronous messages"));
        // The editor is not registered like the checkboxes; in buildPanel only its label is
        // enabled with the probe.
        resolverScriptField = new ScriptEditorField("Message resolution script:");
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        // Each checkbox starts a new row, indented by one INDENT and spanning all columns.
        final String c = getNewlineConstraints() + ", spanx, gapleft " + SizeConstants.INDENT;

        panel.add(enableWithProbe(syncMessagesBox), c);
        panel.add(enableWithProbe(asyncMessagesBox), c);

        enableWithProbe(resolverScriptField.getLabel());
        // The bare split keeps the HelpIcon added next in the same row as the script editor.
        panel.add(resolverScriptField, "newline, spanx, growx, split, gapleft " + SizeConstants.INDENT);

        // The icon is linked to the script field's label and to its edit button.
        panel.add(new HelpIcon("Because messages are custom objects, ZendeNo does not know how to optimally display " +
                        "messages in the hot spots and event views. By default, a message is identified via the <tt>toString()</tt> " +
                        "value of the destination returned by <tt>javax.jms.Message#getJMSDestination()</tt>." +
                        "<p>With the <b>message resolution script</b> you can display customized information. " +
                        "The script receives a parameter \"message\" of type  <tt>java.lang.Object</tt>. This is " +
                        "because the JMS classes may not be available in the profiled JVM. You can cast the message to a subtype of <tt>javax.jms.Message</tt>, " +
                        "extract the relevant information and return a string that will be displayed in the ZendeNo GUI.</p>",
                new JComponent[]{resolverScriptField.getLabel(), resolverScriptField.getEditButton()}));

        return panel;
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        syncMessagesBox.setSelected(getSettings().isRecordSynchronous());
        asyncMessagesBox.setSelected(getSettings().isRecordAsynchronous());

        // The script environment comes from the session configuration and is set after the script
        // text is loaded, on every load.
        loadScriptEditor(resolverScriptField, "jmsResolver");
        resolverScriptField.setScriptEnvironment(getSessionConfig().getScriptEnvironment());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final JmsProbeSettings settings = getSettings();

        // The script is saved under the same key it was loaded with; different keys would
        // disconnect loading from saving.
        saveScriptEditor(resolverScriptField, "jmsResolver");
        settings.setRecordSynchronous(syncMessagesBox.isSelected());
        settings.setRecordAsynchronous(asyncMessagesBox.isSelected());
    }

    @Override
    public void close()
    {
        super.close();
        // Runs after super.close; the script editor is not used after this point.
        resolverScriptField.dispose();
    }

    private JmsProbeSettings getSettings()
    {
        return (JmsProbeSettings) getProbe().getSettings();
    }
}
