/*
 * Extends the generic probe editor with JMS options: two boxes for recording synchronous and
 * asynchronous messages, and an option field that selects the message resolution script. The boxes
 * map to a JmsProbeConfig, while the script is stored under the option name "jmsResolver". load
 * fills the boxes from the config and the field from the probe table's options. save writes the
 * field first and then the two flags.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpHint;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.hooks.JmsProbeConfig;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JmsProbePanel extends ProbeEditorPanel {

    private OptionFieldBinding scriptField;
    private JCheckBox synchronousBox;
    private JCheckBox asynchronousBox;

    public JmsProbePanel(ProbeType probeType, ProbeTable probesView) {
        super(probeType, probesView);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        synchronousBox = register(new JCheckBox(FrontendMessages.getMessage("record.synchronous.messages.checkbox")));
        asynchronousBox = register(new JCheckBox(FrontendMessages.getMessage("record.asynchronous.messages.checkbox")));
        scriptField = new OptionFieldBinding(FrontendMessages.getMessage("message.script.header.label"));
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // Each box gets a full row, indented under the probe's enable box.
        String rowConstraints = getRowConstraints() + ", spanx, gapleft " + UiConstants.checkBoxWidth;
        panel.add(bindToCheckBox(synchronousBox), rowConstraints);
        panel.add(bindToCheckBox(asynchronousBox), rowConstraints);

        // The field's component is bound to the enable box, and "split" lets the field and the
        // help hint below share one row.
        bindToCheckBox(scriptField.getComponent());
        panel.add(scriptField, "newline, spanx, growx, split, gapleft " + UiConstants.checkBoxWidth);
        // The hint is linked to both the field's component and its label.
        panel.add(new HelpHint(FrontendMessages.getHtml("jms.probe.settings.resolver.script",
                "Because messages are custom objects, ZendeNo does not know how to optimally " +
                 "display messages in the hot spots and event views. By default, a message is identified via " +
                 "the <tt>toString()</tt> value of the destination returned by " +
                 "<tt>javax.jms.Message#getJMSDestination()</tt>.<p>With the " +
                 "<b>message resolution script</b> you can display customized information. " +
                 "The script receives a parameter \"message\" of type  <tt>java.lang.Object</tt>. " +
                 "This is because the JMS classes may not be available in the profiled JVM. " +
                 "You can cast the message to a subtype of <tt>javax.jms.Message</tt>, extract " +
                 "the relevant information and return a string that will be displayed in the ZendeNo GUI.</p>"),
                scriptField.getComponent(), scriptField.getLabel()));
        return panel;
    }

    @Override
    protected void load() {
        super.load();
        synchronousBox.setSelected(getProbe().getRecordSynchronous());
        asynchronousBox.setSelected(getProbe().getRecordAsynchronous());
        // "jmsResolver" must match the name passed to bindOptionValue in save.
        applyProbeName(scriptField, "jmsResolver");
        scriptField.setOptionValues(getProbeTable().getOptions());
    }

    @Override
    public void save() {
        super.save();
        JmsProbeConfig probe = getProbe();
        bindOptionValue(scriptField, "jmsResolver");
        probe.setRecordSynchronous(synchronousBox.isSelected());
        probe.setRecordAsynchronous(asynchronousBox.isSelected());
    }

    @Override
    public void dispose() {
        super.dispose();
        // The field is disposed after the superclass cleanup, as in FileFilterPanel.
        scriptField.dispose();
    }

    private JmsProbeConfig getProbe() {
        return (JmsProbeConfig) getSettings().getConfig();
    }

}
