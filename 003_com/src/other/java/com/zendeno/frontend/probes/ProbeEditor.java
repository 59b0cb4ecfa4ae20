/*
 * Edits one probe's settings in the probe list: an enabled checkbox, an event-recording checkbox
 * for non-hidden probes and a call-tree annotation checkbox for attachable ones, with subclasses
 * adding rows through addExtraRows. The static create factory picks the editor subclass for a
 * probe type. In the framework's cycle, createComponents builds the widgets, createContent lays
 * them out, updateComponents copies the selected ProbeSettings into them, and commit writes them
 * back, reporting each change to the owning ProbeView first. The rows added here are enabled only
 * while the enabled checkbox is checked.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnablementUtil;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.LabeledRow;
import com.welneria.framework.gui.SectionLayout;
import com.welneria.framework.gui.UiDefaults;
import com.welneria.framework.gui.selector.table.SelectorEditor;
import com.welneria.framework.util.TextUtil;
import com.zendeno.config.Probe;
import com.zendeno.config.options.ProbeBindingContext;
import com.zendeno.config.options.ProbeFlag;
import com.zendeno.config.options.ProbeOption;
import com.zendeno.config.probes.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.editor.rows.ProbeBinding;
import com.zendeno.frontend.ui.editor.rows.ProbeRowBase;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProbeEditor extends SelectorEditor<ProbeSettings> {
  public static final String PROBE_ENABLED_NAME = "probeEnabled";

  public static final String RECORD_EVENTS_NAME = "recordEvents";

  public static final String ANNOTATE_PAYLOADS_NAME = "annotatePayloads";

  public static final String PROBES_KEY = "zendeno.probes";

  private Probe probeType;

  private JCheckBox enabledCheckBox;

  private JCheckBox recordEventsCheckBox;

  private JCheckBox annotatePayloadsCheckBox;

  private SectionLayout sectionLayout;

  /**
   * Probe types without extra options share the base editor; any type not listed fails with a
   * RuntimeException naming it.
   */
  public static ProbeEditor create(Probe probeType, ProbeListPanel parent) {
    ProbeEditor result;
    switch (probeType) {
      case JDBC:
        result = new JdbcProbeEditor(probeType, parent);
        break;
      case AI:
        result = new AiProbeEditor(probeType, parent);
        break;
      case CASSANDRA:
      case SOCKET:
      case PROCESS:
      case CLASS_LOADER:
      case WS:
      case JNDI:
        result = new ProbeEditor(probeType, parent);
        break;
      case EXCEPTIONS:
        result = new ExceptionsProbeEditor(probeType, parent);
        break;
      case JMS:
        result = new JmsProbeEditor(probeType, parent);
        break;
      case MONGO_DB:
        result = new MongoDbProbeEditor(probeType, parent);
        break;
      case PERSISTENCE:
        result = new PersistenceProbeEditor(probeType, parent);
        break;
      case RMI:
        result = new RmiProbeEditor(probeType, parent);
        break;
      case KAFKA_PRODUCER:
        result = new KafkaProducerProbeEditor(probeType, parent);
        break;
      case KAFKA_CONSUMER:
        result = new KafkaConsumerProbeEditor(probeType, parent);
        break;
      case HTTP_SERVER:
        result = new HttpServerProbeEditor(probeType, parent);
        break;
      case HTTP_CLIENT:
        result = new HttpClientProbeEditor(probeType, parent);
        break;
      case GRPC:
        result = new GrpcProbeEditor(probeType, parent);
        break;
      case FILE:
        result = new FileProbeEditor(probeType, parent);
        break;
      default:
        throw new RuntimeException(probeType.toString());
    }
    return result;
  }

  public ProbeEditor(Probe probeType, ProbeListPanel parent) {
    super(parent);
    this.probeType = probeType;
  }

  protected int getEditorInset() {
    return 32;
  }

  protected void createComponents() {
    super.createComponents();

    enabledCheckBox = track(new JCheckBox(FrontendMessages.getMessage("enabled.checkbox")));
    enabledCheckBox.setName(PROBE_ENABLED_NAME);

    recordEventsCheckBox = track(new JCheckBox(FrontendMessages.getMessage("record.single.events.checkbox")));
    recordEventsCheckBox.setName(RECORD_EVENTS_NAME);

    annotatePayloadsCheckBox = track(new JCheckBox(" "));  // text is set in updateComponents()
    annotatePayloadsCheckBox.setName(ANNOTATE_PAYLOADS_NAME);

    sectionLayout = new SectionLayout(true, false);
  }

  protected JCheckBox getRecordEventsCheckBox() {
    return recordEventsCheckBox;
  }

  protected JComponent createContent() {
    JPanel panel = track(new JPanel(new MigLayout("insets 0", getColumnLayout())));

    String enabledHint = getEnabledHint();
    // When there is a hint, split 2 puts the hint label in the same cell right after the checkbox;
    // otherwise the checkbox spans the row alone.
    panel.add(enabledCheckBox, "spanx" + (enabledHint != null ? ", split 2" : ""));
    if (enabledHint != null) {
      panel.add(new HintLabel(enabledHint, new JComponent[]{enabledCheckBox}));
    }

    // Sub-rows start on a new line, span all columns and are indented by the UI default indent so
    // they sit under the enabled checkbox.
    String constraints = "newline, spanx, gapleft " + UiDefaults.getIndent();

    if (!probeType.isHidden()) {
      panel.add(bindEnabled(recordEventsCheckBox), constraints);

      // Extra rows are added only in the non-hidden branch, so a hidden probe shows no subclass
      // rows and at most the annotation checkbox.
      addExtraRows(panel);
    }

    if (probeType.isAttachable()) {
      panel.add(bindEnabled(annotatePayloadsCheckBox), constraints);
    }

    return panel;
  }

  protected void addExtraRows(JPanel panel) {
  }

  protected String getEnabledHint() {
    return null;
  }

  protected String getColumnLayout() {
    return "[][grow]";
  }

  protected <C extends JComponent> C bindEnabled(C component) {
    return EnablementUtil.enableWith(component, enabledCheckBox);
  }

  protected void addListeners() {
    super.addListeners();
    // A click on any of the three checkboxes only notifies the selector through fireChange; the
    // values reach ProbeSettings in commit.
    ActionListener l = e -> fireChange();
    enabledCheckBox.addActionListener(l);
    recordEventsCheckBox.addActionListener(l);
    annotatePayloadsCheckBox.addActionListener(l);
  }

  protected void updateComponents() {
    super.updateComponents();
    ProbeSettings probeSettings = getSelectedItem();
    // All three states are refreshed even when a checkbox is not on the panel, so commit writes
    // back unchanged values for hidden or non-attachable probes.
    enabledCheckBox.setSelected(probeSettings.isEnabled());
    recordEventsCheckBox.setSelected(probeSettings.isRecordEvents());
    annotatePayloadsCheckBox.setSelected(probeSettings.isAnnotate());
    if (probeType.isAttachable()) {
      // The label comes from the probe looked up by the selected settings' key, and its display
      // text fills {0} of the annotate message.
      Probe probe = Probe.lookup(getSelectedItem().getProbeKey());
      annotatePayloadsCheckBox.setText(FrontendMessages.getMessage("annotate.0.in.call.tree", new Object[]{TextUtil.toDisplayText(probe.getResultLabel())}));
    }
  }

  public void commit() {
    super.commit();

    ProbeSettings probeSettings = getSelectedItem();

    ProbeView probeSettingsView = getProbeSettings();
    // noteChange runs before each setter so it receives the new checkbox value together with the
    // still unchanged stored value; calling the setter first would pass two equal values.
    probeSettingsView.noteChange(enabledCheckBox.isSelected(), probeSettings.isEnabled());
    probeSettings.setEnabled(enabledCheckBox.isSelected());

    probeSettingsView.noteChange(recordEventsCheckBox.isSelected(), probeSettings.isRecordEvents());
    probeSettings.setRecordEvents(recordEventsCheckBox.isSelected());

    probeSettingsView.noteChange(annotatePayloadsCheckBox.isSelected(), probeSettings.isAnnotate());
    probeSettings.setAnnotate(annotatePayloadsCheckBox.isSelected());
  }

  protected ProbeView getProbeSettings() {
    // Casts the selector to ProbeListPanel, the type of the parent that every constructor
    // receives.
    return ((ProbeListPanel) getSelector()).getProbeView();
  }

  protected void bindSetting(ProbeBinding<ProbeOption> row, String option, String setting) {
    // The row is bound to the named option and to the context stored under setting in the option's
    // context map built for this view; a setting with no entry passes null as the context.
    ProbeSettings probeSettings = getSelectedItem();
    row.bind(probeSettings.getOption(option),
      probeSettings.getOptionContexts(option, getProbeSettings()).get(setting));
  }

  protected void bindOption(ProbeBinding<ProbeOption> row, String option) {
    // The row's current text is recorded on ProbeView as a text change for the option before the
    // row is updated from the option.
    ProbeOption probeOption = getSelectedItem().getOption(option);
    applyOption(probeOption, row.getText());
    row.update(probeOption);
  }

  private void applyOption(ProbeFlag option, String setting) {
    getProbeSettings().noteTextChange(option.getName(), setting);
  }

  protected void addRadioRow(String label, String sectionName, JRadioButton enabled, JRadioButton disabled, SettingRow row, JPanel panel) {
    // Adds an indented label on a new line, registered with LabeledRow under sectionName, followed
    // by the enabled radio button, the disabled radio button and the setting row.
    LabeledRow.add(bindEnabled(track(new JLabel(label))),
        "newline, gapleft " + UiDefaults.getIndent(), panel, sectionName)
        .setComponents(track(new JLabel(label)), enabled, disabled, row);
    panel.add(bindEnabled(enabled));
    panel.add(bindEnabled(disabled));
    // The setting row is tied to the disabled radio button rather than the enabled checkbox, so it
    // is editable only while that button is selected.
    panel.add(EnablementUtil.enableWith(row, disabled), "growx");
  }

  /**
   * Label rows take the section layout and the row owner, settings and context from the
   * ProbeListPanel selector, and every component they decorate is tracked by this editor.
   */
  protected class LabelRow extends ProbeRowBase<ProbeOption> {
    protected LabelRow(String option) {
      super(option,
        sectionLayout,
        ((ProbeListPanel) getSelector()).getRowOwner(),
        ((ProbeListPanel) getSelector()).getRowSettings(),
        ((ProbeListPanel) getSelector()).getRowContext());
    }

    public <C extends JComponent> C decorate(C component) {
      return ProbeEditor.this.track(component);
    }
  }

  protected class SettingRow extends ProbeBinding<ProbeOption> {
    protected SettingRow() {
      super(((ProbeListPanel) getSelector()).getRowOwner(),
        ((ProbeListPanel) getSelector()).getRowSettings(),
        ((ProbeListPanel) getSelector()).getRowContext());
    }

    public <C extends JComponent> C decorate(C component) {
      return ProbeEditor.this.track(component);
    }

    public void bind(ProbeOption option, ProbeBindingContext dialog) {
      // After the base binding, the option is marked enabled unconditionally, so binding a setting
      // row never leaves its option disabled.
      super.bind(option, dialog);
      option.setEnabled(true);
    }
  }
}
