/*
 * Edits a JMS probe's settings: two checkboxes for recording synchronous and asynchronous
 * messages, and a script field for the message resolver. The ProbePanel hooks run in a set order.
 * initRenderer builds the widgets, createPanel lays them out, ensureBuilt copies the probe's
 * JmsSettings into them, and commit writes the widget state back to those settings.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.settings.JmsSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JmsSettingsPanel extends ProbePanel {
  private ProbeBeanField scriptEditor;
  private JCheckBox synchronousCheckBox;
  private JCheckBox asynchronousCheckBox;

  public JmsSettingsPanel(Probe2 probe, ProbeTableView probesTable) {
    super(probe, probesTable);
  }

  @Override
  protected void initRenderer() {
    super.initRenderer();

    synchronousCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("record.synchronous.messages.checkbox")));
    asynchronousCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("record.asynchronous.messages.checkbox")));

    // Created here so that createPanel and ensureBuilt can use it; dispose releases it after the
    // superclass cleanup.
    scriptEditor = new ProbeBeanField(FrontendMessages.getMessage("message.script.header.label"));
  }

  @Override
  protected JComponent createPanel() {
    // Relies on initRenderer having run first, since the fields added below would still be null
    // otherwise.
    JPanel pnl = (JPanel) super.createPanel();

    String activeConstraints = "newline, spanx, gapleft " + ThemeColors.INDENT;
    pnl.add(bindEnabledState(synchronousCheckBox), activeConstraints);
    pnl.add(bindEnabledState(asynchronousCheckBox), activeConstraints);

    // Only the editor part of the script field goes through bindEnabledState, and its return value
    // is dropped; the call is made for its effect, while the next line adds the whole field.
    bindEnabledState(scriptEditor.getEditorComponent());
    // The split constraint keeps the help label added next on the same row as the script field.
    pnl.add(scriptEditor, "newline, spanx, growx, split, gapleft " + ThemeColors.INDENT);
    pnl.add(new HelpLabel(FrontendMessages.getHtml("jms.probe.settings.resolver.script", "Because messages are custom objects, ZendeNo does not know " +
                                                                                      "how to optimally display messages in the hot spots and event views. By default, a message is " +
                                                                                      "identified via the <tt>toString()</tt> value of the destination returned by " +
                                                                                      "<tt>javax.jms.Message#getJMSDestination()</tt>.<p>" +

                                                                                      "With the <b>message resolution script</b> you can display customized information. The script " +
                                                                                      "receives a parameter \"message\" of type  <tt>java.lang.Object</tt>. This is because the JMS " +
                                                                                      "classes may not be available in the profiled JVM. You can cast the message to a subtype of " +
                                                                                      "<tt>javax.jms.Message</tt>, extract the relevant information and return a string that will be " +
                                                                                      "displayed in the ZendeNo GUI.</p>"),
                          new JComponent[]{scriptEditor.getEditorComponent(), scriptEditor.getActionComponent()}));

    return pnl;
  }

  @Override
  protected void ensureBuilt() {
    super.ensureBuilt();

    synchronousCheckBox.setSelected(getSettings().isRecordSynchronous());
    asynchronousCheckBox.setSelected(getSettings().isRecordAsynchronous());

    // Uses the same "jmsResolver" key that commit passes to bindProbeBean, so loading and saving
    // refer to one property.
    bindProbeItem(scriptEditor, "jmsResolver");
    // The script context is taken from the panel context each time the panel is built.
    scriptEditor.setScriptContext(getContext().getScriptContext());
  }

  @Override
  public void commit() {
    super.commit();
    JmsSettings jmsSettings = getSettings();
    bindProbeBean(scriptEditor, "jmsResolver");

    jmsSettings.setRecordSynchronous(synchronousCheckBox.isSelected());
    jmsSettings.setRecordAsynchronous(asynchronousCheckBox.isSelected());
  }

  @Override
  public void dispose() {
    super.dispose();
    scriptEditor.dispose();
  }

  private JmsSettings getSettings() {
    // A probe whose settings are not JmsSettings would raise ClassCastException here.
    return (JmsSettings) getProbe().getProbeSettings();
  }
}
