/*
 * Editor shown for a single ProbeConfig row of the probe table, with enabled, record-events and
 * annotate check boxes. The static create picks a specialised subclass for probes with extra
 * settings, or this plain class for the rest. The hooks split the work: initRenderer builds the
 * check boxes, isTransparent lays them out, ensureBuilt loads them from the config, and commit
 * writes them back while reporting each change to the owning BuiltInProbesPanel. Subclasses add
 * rows, a help title or columns through addExtraRows, getTitleText and getColumnLayout, and bind
 * script fields through the bind helpers.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.LayoutSpacer;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.CheckBoxScriptPanel;
import com.zendeno.frontend.scripteditor.ScriptPanel;
import com.zendeno.settings.Probe2;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.classpath.ScriptConfig;
import com.zendeno.b.probe.ProbeConfig;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbePanel extends EditorPanel<ProbeConfig> {
    public static final String PROBE_ENABLED = "probeEnabled";
    public static final String RECORD_EVENTS = "recordEvents";
    public static final String ANNOTATE_PAYLOADS = "annotatePayloads";

    public static final String PROBES_KEY = "zendeno.probes";

    /**
     * Fixed at construction; it decides which check boxes are laid out and whether the annotate
     * box gets a probe-specific label.
     */
    private Probe2 probeType;
    private JCheckBox enabledCheckBox;
    private JCheckBox recordEventsCheckBox;
    private JCheckBox annotateCheckBox;

    /**
     * Shared by every ProbeBeanField of this panel; it is null until initRenderer has run, so such
     * fields must be created after that.
     */
    private LayoutSpacer layoutSpacer;

    public static ProbePanel create(Probe2 type, ProbeTableView parent) {
        switch (type) {
            case JDBC:
                return new JdbcProbePanel(type, parent);
            case PERSISTENCE:
                return new JpaProviderPanel(type, parent);
            case JMS:
                return new JmsSettingsPanel(type, parent);
            case HTTP_SERVER:
                return new HttpServerProbePanel(type, parent);
            case RMI:
                return new RmiSettingsPanel(type, parent);
            case MONGO_DB:
                return new MongoSettingsPanel(type, parent);
            case EXCEPTIONS:
                return new ExceptionRecordingPanel(type, parent);
            case FILE:
                return new FileFilterScriptPanel(type, parent);
            case HTTP_CLIENT:
                return new HttpClientProbePanel(type, parent);
            case GRPC:
                return new GrpcCallsPanel(type, parent);
            case CLASS_LOADER:
            case JNDI:
            case WS:
            case SOCKET:
            case PROCESS:
            case CASSANDRA:
            case HBASE:
                return new ProbePanel(type, parent);
            // Any probe type not listed above throws with the type's name as the message, so a new
            // Probe2 value needs a case here before its row can be edited.
            default:
                throw new RuntimeException(type.toString());
        }
    }

    public ProbePanel(Probe2 type, ProbeTableView parent) {
        super(parent);
        probeType = type;
    }

    @Override
    protected int getIndent() {
        return 32;
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();

        enabledCheckBox = makeComboBoxTransparent(new JCheckBox(FrontendMessages.getMessage("enabled.checkbox")));
        enabledCheckBox.setName(PROBE_ENABLED);
        recordEventsCheckBox = makeComboBoxTransparent(new JCheckBox(FrontendMessages.getMessage("record.single.events.checkbox")));
        recordEventsCheckBox.setName(RECORD_EVENTS);

        // The annotate text starts as a single space; ensureBuilt replaces it with a
        // probe-specific label for probes that support attach.
        annotateCheckBox = makeComboBoxTransparent(new JCheckBox(" "));
        annotateCheckBox.setName(ANNOTATE_PAYLOADS);

        layoutSpacer = new LayoutSpacer(true, false);
    }

    protected JCheckBox updateColors() {
        return recordEventsCheckBox;
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) makeComboBoxTransparent((JComponent) new JPanel(new MigLayout("insets 0", getColumnLayout())));
        String titleText = getTitleText();
        // With a title, the enabled box and a help label share the first row through split 2;
        // without one, the box spans the row alone.
        panel.add(enabledCheckBox, "spanx" + (titleText != null ? ", split 2" : ""));
        if (titleText != null) {
            HelpLabel helpLabel = new HelpLabel(titleText, new JComponent[]{enabledCheckBox});
            panel.add(helpLabel);
        }

        // Dependent rows start on a new line, span all columns and are indented by the theme gap;
        // bindEnabledState ties their enabled state to the enabled box.
        String layout = "newline, spanx, gapleft " + ThemeColors.DEFAULT_GAP;
        // Class-loader probes get neither the record-events row nor any subclass rows.
        if (!probeType.isClassLoader()) {
            panel.add(bindEnabledState(recordEventsCheckBox), layout);
            addExtraRows(panel);
        }

        if (probeType.supportsAttach()) {
            panel.add(bindEnabledState(annotateCheckBox), layout);
        }
        return panel;
    }

    protected void addExtraRows(JPanel panel) {
    }

    protected String getTitleText() {
        return null;
    }

    protected String getColumnLayout() {
        return "[][grow]";
    }

    protected <C extends JComponent> C bindEnabledState(C component) {
        return SwingLafUtils.bindEnabled(component, enabledCheckBox);
    }

    @Override
    protected void addFocusHandler() {
        super.addFocusHandler();
        // Any toggle refreshes the table, so the row's renderer text follows the edit.
        ActionListener handler = event -> refreshTable();
        enabledCheckBox.addActionListener(handler);
        recordEventsCheckBox.addActionListener(handler);
        annotateCheckBox.addActionListener(handler);
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        // The value must be non-null here; all three boxes are set from it even when some of them
        // are not laid out.
        ProbeConfig probeConfig = getValue();
        enabledCheckBox.setSelected(probeConfig.isEnabled());
        recordEventsCheckBox.setSelected(probeConfig.isRecordEvents());
        annotateCheckBox.setSelected(probeConfig.isAnnotatePayloads());
        if (probeType.supportsAttach()) {
            Probe2 probe = Probe2.parseProbe(getValue().getProbeName());
            // The label names the probe's localized result key, filling placeholder 0 of the
            // message.
            annotateCheckBox.setText(FrontendMessages.getMessage("annotate.0.in.call.tree", new Object[]{ListUtil.localize(probe.getResultKey())}));
        }
    }

    @Override
    public void commit() {
        super.commit();
        ProbeConfig probe = getValue();
        BuiltInProbesPanel parentPanel = getBuiltInPanel();

        // Each change is reported as new value then old value before the setter overwrites the old
        // one, so the order within each pair matters.
        parentPanel.recordChange(enabledCheckBox.isSelected(), probe.isEnabled());
        probe.setEnabled(enabledCheckBox.isSelected());
        parentPanel.recordChange(recordEventsCheckBox.isSelected(), probe.isRecordEvents());
        probe.setRecordEvents(recordEventsCheckBox.isSelected());
        parentPanel.recordChange(annotateCheckBox.isSelected(), probe.isAnnotatePayloads());
        probe.setAnnotatePayloads(annotateCheckBox.isSelected());

    }

    /**
     * Relies on the owner being a ProbeTableView, as create passes it, whose owner is in turn a
     * BuiltInProbesPanel.
     */
    protected BuiltInProbesPanel getBuiltInPanel() {
        return ((ProbeTableView)getOwner()).getParentPanel();
    }

    protected void bindProbeItem(ScriptPanel<ConditionalScriptConfig> scriptPanel, String key) {
        ProbeConfig probe = getValue();
        // The config for the key comes from normalizePath, and the probe method is built against
        // the parent panel.
        scriptPanel.setSource(probe.normalizePath(key), probe.createProbeMethod(key, getBuiltInPanel()));
    }

    protected void bindProbeBean(ScriptPanel<ConditionalScriptConfig> scriptPanel, String key) {
        ConditionalScriptConfig scriptConfig = getValue().normalizePath(key);
        // The panel's script text is passed to the parent panel together with the config's code
        // before the config is handed to the panel.
        applyKeyItem(scriptConfig, scriptPanel.getScriptText());
        scriptPanel.setConfig(scriptConfig);
    }

    protected void bindKeyItem(ScriptPanel<ScriptConfig> scriptPanel, String key) {
        ProbeConfig probe = getValue();
        scriptPanel.setSource(probe.normalizePath(key), probe.createProbeMethod(key, getBuiltInPanel()));
    }

    protected void bindKeyBean(ScriptPanel<ScriptConfig> scriptPanel, String key) {
        ConditionalScriptConfig scriptConfig = getValue().normalizePath(key);
        applyKeyItem(scriptConfig, scriptPanel.getScriptText());
        scriptPanel.setConfig(scriptConfig);
    }

    private void applyKeyItem(ScriptConfig scriptConfig, String key) {
        getBuiltInPanel().applyScriptCode(scriptConfig.getCode(), key);
    }

    protected class ProbeBeanField extends CheckBoxScriptPanel<ConditionalScriptConfig> {

        protected ProbeBeanField(String probeCode) {
            // All three extra arguments come from the owning ProbeTableView, so the same record
            // source, recorder and class path source reach every script field.
            super(probeCode, ProbePanel.this.layoutSpacer, ((ProbeTableView)ProbePanel.this.getOwner()).getProbeItems(), ((ProbeTableView)ProbePanel.this.getOwner()).getProbeTypes(), ((ProbeTableView)ProbePanel.this.getOwner()).getSettings());
        }

        @Override
        public <C extends JComponent> C makeComboBoxTransparent(C component) {
            return ProbePanel.this.makeComboBoxTransparent(component);
        }
    }

    protected class ProbeKeyField extends ScriptPanel<ScriptConfig> {

        protected ProbeKeyField() {
            super(((ProbeTableView)ProbePanel.this.getOwner()).getProbeItems(), ((ProbeTableView)ProbePanel.this.getOwner()).getProbeTypes(), ((ProbeTableView)ProbePanel.this.getOwner()).getSettings());
        }

        @Override
        public <C extends JComponent> C makeComboBoxTransparent(C component) {
            return ProbePanel.this.makeComboBoxTransparent(component);
        }
    }
}
