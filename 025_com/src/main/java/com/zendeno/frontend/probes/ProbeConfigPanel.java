/*
 * Provides the detail editor for one selected probe configuration, plus a factory that picks a
 * specialized subclass per probe. Its standard controls are an enabled checkbox, a record-events
 * checkbox and an annotate-payloads checkbox; the latter two, and subclass controls bound the same
 * way, are enabled only while the probe is enabled. refreshFromConfig copies the item into the
 * controls, any checkbox click fires a modification, and saveToConfig reports each difference to
 * the owning BuiltInProbesView before writing it back. Subclasses reach the master view's model,
 * definitions and session configuration through the helpers and nested entry editors.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.EnumRadioButtons;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.ValidationHelper;
import com.welneria.framework.gui.components.masterdetail.DetailPanel;
import com.welneria.framework.util.StringUtil;
import com.zendeno.core.Probe;
import com.zendeno.core.SessionConfigSource;
import com.zendeno.core.entries.NamedProbeEntry;
import com.zendeno.core.entries.ProbeEntry;
import com.zendeno.core.probes.ProbeConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.config.editors.EntryEditor;
import com.zendeno.frontend.tags.config.editors.NamedEntryEditor;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProbeConfigPanel extends DetailPanel<ProbeConfig> {

    public static final String PROBE_ENABLED_NAME = "probeEnabled";
    public static final String RECORD_EVENTS_NAME = "recordEvents";
    public static final String ANNOTATE_PAYLOADS_NAME = "annotatePayloads";
    
    public static final String PROBES_HELP_KEY = "zendeno.probes";

    private Probe probeType;

    private JCheckBox enabledCheckBox;
    private JCheckBox recordEventsCheckBox;
    private JCheckBox annotateCheckBox;
    private ValidationHelper validationHelper;

    /**
     * Probes mapped to the plain panel get only the standard checkboxes; the others get subclasses
     * with extra settings, and any probe not listed in the switch throws a RuntimeException
     * carrying its name.
     */
    public static ProbeConfigPanel createFor(Probe probe, ProbeConfigView configView) {
        switch (probe) {
            case CLASS_LOADER:
                return new ProbeConfigPanel(probe, configView);
            case PROCESS:
                return new ProbeConfigPanel(probe, configView);
            case CASSANDRA:
                return new ProbeConfigPanel(probe, configView);
            case HBASE:
                return new ProbeConfigPanel(probe, configView);
            case EXCEPTIONS:
                return new FilteredMethodsPanel(probe, configView);
            case JNDI:
                return new ProbeConfigPanel(probe, configView);
            case JMS:
                return new JmsProbeSettingsPanel(probe, configView);
            case RMI:
                return new RmiProbeSettingsPanel(probe, configView);
            case MONGO_DB:
                return new MongoProbeSettingsPanel(probe, configView);
            case PERSISTENCE:
                return new JpaProbeSettingsPanel(probe, configView);
            case FILE:
                return new FileFilterPanel(probe, configView);
            case SOCKET:
                return new ProbeConfigPanel(probe, configView);
            case WS:
                return new ProbeConfigPanel(probe, configView);
            case HTTP_SERVER:
                return new HttpServerSettingsPanel(probe, configView);
            case HTTP_CLIENT:
                return new HttpClientSettingsPanel(probe, configView);
            case JDBC:
                return new JdbcSettingsPanel(probe, configView);
            default:
                throw new RuntimeException(probe.toString());
        }
    }


    /**
     * Only stores the probe; the controls are created in initComponents, not here.
     */
    public ProbeConfigPanel(Probe probe, ProbeConfigView configView) {
        super(configView);
        probeType = probe;
    }

    @Override
    protected int getRowGap() {
        return 32;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        enabledCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("enabled.checkbox")));
        enabledCheckBox.setName(PROBE_ENABLED_NAME);
        recordEventsCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("record.single.events.checkbox")));
        recordEventsCheckBox.setName(RECORD_EVENTS_NAME);
        // The text is a single space until refreshFromConfig sets a payload-specific label, which
        // it does only for probes that support annotation.
        annotateCheckBox = registerComponent(new JCheckBox(" "));
        annotateCheckBox.setName(ANNOTATE_PAYLOADS_NAME);
        // The validation helper is shared with every SingleEntryEditor of this panel.
        validationHelper = new ValidationHelper(true, false);
    }

    protected ProbeConfig getProbeConfig() {
        return getItem();
    }

    // each button of the group is registered like a single control
    protected <E extends Enum<E>> EnumRadioButtons<E> addControl(EnumRadioButtons<E> buttons) {
        for (JRadioButton button : buttons.getButtons()) {
            registerComponent(button);
        }
        return buttons;
    }

    // the names under which the settings panels reach the same members
    protected ProbeConfig getProbe() {
        return getItem();
    }

    protected BuiltInProbesView getSettingsUpdater() {
        return getProbeView();
    }

    protected <C extends JComponent> C enableWithProbe(C component) {
        return bindEnabled(component);
    }

    protected String getNewlineConstraints() {
        return "newline";
    }

    /**
     * The session config source is the BuiltInProbesView that owns the master table.
     */
    protected SessionConfigSource getSessionConfig() {
        return ((ProbeConfigView) getMaster()).getSessionConfig();
    }

    protected void loadScriptEditor(EntryEditor<NamedProbeEntry> editor, String title) {
        addEntry(editor, title);
    }

    protected void saveScriptEditor(EntryEditor<NamedProbeEntry> editor, String title) {
        addEntryWithRecord(editor, title);
    }

    protected JCheckBox getRecordEventsCheckBox() {
        return recordEventsCheckBox;
    }

    @Override
    protected JComponent buildContent() {
        // The panel itself is registered like the checkboxes; its columns come from
        // getColumnConstraints, which subclasses may override.
        JPanel panel = registerComponent(new JPanel(new MigLayout("insets 0", getColumnConstraints())));
        String note = getExtraNote();
        // With a note, the enabled checkbox splits its row so the hint label follows on the same
        // line: the constraint becomes "spanx, split 2", and without a note it is just "spanx".
        panel.add(enabledCheckBox, "spanx" + ((note != null)?", split 2":""));
        if (note != null) {
            panel.add(new HintLabel(note, new JComponent[]{enabledCheckBox}));
        }
        // Every further row starts on a new line, spans all columns and is indented from the
        // enabled checkbox.
        String rowConstraints = "newline, spanx, gapleft " + GuiConstants.INDENT;
        // Probes that are always recorded show neither the record-events checkbox nor the subclass
        // controls, since addExtraControls is only called here.
        if (!probeType.isAlwaysRecorded()) {
            panel.add(bindEnabled(recordEventsCheckBox), rowConstraints);
            addExtraControls(panel);
        }
        if (probeType.supportsAnnotation()) {
            panel.add(bindEnabled(annotateCheckBox), rowConstraints);
        }
        return panel;
    }

    /**
     * Hook for subclass rows, placed directly after the record-events checkbox.
     */
    protected void addExtraControls(JPanel panel) {
    }

    /**
     * A non-null note is shown as a hint beside the enabled checkbox.
     */
    protected String getExtraNote() {
        return null;
    }

    protected String getColumnConstraints() {
        return "[][grow]";
    }

    // the component is only enabled while the probe is enabled
    protected <C extends JComponent> C bindEnabled(C component) {
        return SwingLafUtils.bindEnabled(component, enabledCheckBox);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // One listener serves all three checkboxes; it does not tell which box changed, only that
        // the panel was modified.
        ActionListener l = event -> fireModified();
        enabledCheckBox.addActionListener(l);
        recordEventsCheckBox.addActionListener(l);
        annotateCheckBox.addActionListener(l);
    }

    @Override
    protected void refreshFromConfig() {
        super.refreshFromConfig();
        ProbeConfig probeConfig = getItem();
        // All three boxes are loaded even when a box is not shown, so saving writes the stored
        // value back unchanged for hidden ones.
        enabledCheckBox.setSelected(probeConfig.isEnabled());
        recordEventsCheckBox.setSelected(probeConfig.isRecordEvents());
        annotateCheckBox.setSelected(probeConfig.isAnnotatePayloads());
        if (probeType.supportsAnnotation()) {
            // The payload name is uncapitalized before it goes into the message, so "Query"
            // becomes "query".
            Probe probe = Probe.forId(getItem().getId());
            annotateCheckBox.setText(FrontendMessages.getMessage("annotate.0.in.call.tree", new Object[]{StringUtil.uncapitalize(probe.getPayloadName())}));
        }
    }

    @Override
    public void saveToConfig() {
        super.saveToConfig();
        ProbeConfig probeConfig = getItem();
        // Comparing before each setter matters: once the setter runs, the old value is gone and
        // the view could no longer tell whether anything changed.
        BuiltInProbesView view = getProbeView();
        // each change is reported to the view before the new value is stored
        view.checkModified(enabledCheckBox.isSelected(), probeConfig.isEnabled());
        probeConfig.setEnabled(enabledCheckBox.isSelected());
        view.checkModified(recordEventsCheckBox.isSelected(), probeConfig.isRecordEvents());
        probeConfig.setRecordEvents(recordEventsCheckBox.isSelected());
        view.checkModified(annotateCheckBox.isSelected(), probeConfig.isAnnotatePayloads());
        probeConfig.setAnnotatePayloads(annotateCheckBox.isSelected());
    }

    protected BuiltInProbesView getProbeView() {
        return ((ProbeConfigView) getMaster()).getProbeView();
    }

    protected class SingleEntryEditor extends NamedEntryEditor<NamedProbeEntry> {

        protected SingleEntryEditor(String capitalizedName) {
            // The editor shares this panel's validation helper and takes the probe model,
            // definitions and session config source from the master ProbeConfigView.
            super(capitalizedName, ProbeConfigPanel.this.validationHelper, ((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getProbeModel(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getProbeDefinitions(), ((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getSessionConfig());
        }

        @Override
        public <C extends JComponent> C registerComponent(C component) {
            // Controls the editor creates go through the enclosing panel's registration, like the
            // panel's own controls.
            return ProbeConfigPanel.this.registerComponent(component);
        }

    }

    protected class SecondaryEntryEditor extends EntryEditor<ProbeEntry> {

        protected SecondaryEntryEditor() {
            // Like SingleEntryEditor but for plain entries, without a name or a validation helper.
            super(((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getProbeModel(), ((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getProbeDefinitions(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getMaster()).getSessionConfig());
        }

        @Override
        public <C extends JComponent> C registerComponent(C component) {
            return ProbeConfigPanel.this.registerComponent(component);
        }

    }

    protected void addEntry(EntryEditor<NamedProbeEntry> editor, String title) {
        ProbeConfig probeConfig = getItem();
        // Loads the entry stored under the title, together with a default built from the view's
        // definition names, which include the built-in ones.
        editor.load(probeConfig.getEntry(title), probeConfig.getDefaultEntry(title, getProbeView().getDefinitionNames()));
    }

    protected void addEntryWithRecord(EntryEditor<NamedProbeEntry> editor, String title) {
        // The entry's current value is linked in the view under the editor's title before the
        // editor's content is stored into the entry.
        NamedProbeEntry entry = getItem().getEntry(title);
        applyEntry(entry, editor.getTitle());
        editor.store(entry);
    }

    protected void addSecondaryEntry(EntryEditor<ProbeEntry> editor, String title) {
        ProbeConfig probeConfig = getItem();
        editor.load(probeConfig.getEntry(title), probeConfig.getDefaultEntry(title, getProbeView().getDefinitionNames()));
    }

    protected void addSecondaryEntryWithRecord(EntryEditor<ProbeEntry> editor, String title) {
        // Unlike addSecondaryEntry, the entry is looked up as a NamedProbeEntry and handled
        // exactly as in addEntryWithRecord.
        NamedProbeEntry entry = getItem().getEntry(title);
        applyEntry(entry, editor.getTitle());
        editor.store(entry);
    }

    private void applyEntry(ProbeEntry entry, String editorTitle) {
        // The link can mark the session settings modified when the same title was linked before.
        getProbeView().linkDefinition(entry.getValue(), editorTitle);
    }

}
