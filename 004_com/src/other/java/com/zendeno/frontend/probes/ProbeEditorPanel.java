/*
 * Settings editor for one probe row of a ProbeTable. The static create factory picks a subclass by
 * ProbeType, and this base class supplies three check boxes: enabled, record events and annotate
 * payloads. createComponents makes the controls, and createPanel places only those that apply to
 * the probe type. loadSettings copies the row's ProbeSettings into the controls, and saveSettings
 * writes them back, reporting each new/old pair to the owning ProbesView. Subclasses extend the
 * layout through addExtraControls, getEnabledHint, getRowConstraints and getColumnConstraints, and
 * bind probe options through the two inner binding classes, which take their data sources from the
 * ProbeTable.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToggleField;
import com.welneria.framework.gui.ToggleStyle;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.content.editor.ContentElement;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.options.ListOptionValue;
import com.zendeno.backend.options.OptionValue;
import com.zendeno.backend.probes.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.options.binding.ListValueBinding;
import com.zendeno.frontend.settings.options.binding.ValueBinding;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeEditorPanel extends ContentElement<ProbeSettings> {
    /**
     * The first three are component names given to the check boxes. PROBES_KEY is the same string
     * that ProbesView uses to register its settings listener.
     */
    public static final String PROBE_ENABLED_KEY = "probeEnabled";
    public static final String RECORD_EVENTS_KEY = "recordEvents";
    public static final String ANNOTATE_PAYLOADS_KEY = "annotatePayloads";
    public static final String PROBES_KEY = "zendeno.probes";

    private ProbeType probeType;

    private JCheckBox enabledCheckBox;
    private JCheckBox recordEventsCheckBox;
    private JCheckBox annotatePayloadsCheckBox;
    private ToggleStyle toggleStyle;

    public static ProbeEditorPanel create(ProbeType probeType, ProbeTable probeTable) {
        // Seven types share the plain base panel, which has only the check boxes and no extra
        // controls. A type with no case falls through to the RuntimeException carrying the type's
        // name, and a null type throws NullPointerException at the switch.
        switch (probeType) {
            case FILE:
                return new FileFilterPanel(probeType, probeTable);

            case CASSANDRA:
            case HBASE:
            case JNDI:
            case WS:
            case PROCESS:
            case CLASS_LOADER:
            case SOCKET:
                return new ProbeEditorPanel(probeType, probeTable);

            case HTTP_CLIENT:
                return new HttpClientProbePanel(probeType, probeTable);

            case EXCEPTIONS:
                return new RecordExceptionsPanel(probeType, probeTable);

            case MONGO_DB:
                return new MongoProbeSettingsPanel(probeType, probeTable);

            case RMI:
                return new RmiProbeSettingsPanel(probeType, probeTable);

            case HTTP_SERVER:
                return new HttpServerProbePanel(probeType, probeTable);

            case JMS:
                return new JmsProbePanel(probeType, probeTable);

            case PERSISTENCE:
                return new JpaProviderSettingsPanel(probeType, probeTable);

            case JDBC:
                return new JdbcProbePanel(probeType, probeTable);
        }

        throw new RuntimeException(probeType.toString());
    }

    public ProbeEditorPanel(ProbeType probeType, ProbeTable probeTable) {
        super(probeTable);
        this.probeType = probeType;
    }

    @Override
    protected int getLabelWidth() {
        return 32;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Each check box goes through the ContentElement wrapComponent and is then named with its
        // key constant.
        enabledCheckBox = wrapComponent(new JCheckBox(FrontendMessages.getMessage("enabled.checkbox")));
        enabledCheckBox.setName(PROBE_ENABLED_KEY);

        recordEventsCheckBox = wrapComponent(new JCheckBox(FrontendMessages.getMessage("record.single.events.checkbox")));
        recordEventsCheckBox.setName(RECORD_EVENTS_KEY);

        // The text stays a single space unless loadSettings sets the call-tree label for a servlet
        // probe.
        annotatePayloadsCheckBox = wrapComponent(new JCheckBox(" "));
        annotatePayloadsCheckBox.setName(ANNOTATE_PAYLOADS_KEY);

        // Shared with every OptionFieldBinding that a subclass creates.
        toggleStyle = new ToggleStyle(true, false);
    }

    protected JCheckBox getRecordEventsCheckBox() {
        return recordEventsCheckBox;
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = wrapComponent((JPanel) new JPanel(new MigLayout("insets 0", getColumnConstraints())));

        String enabledHint = getEnabledHint();
        // With a hint, the constraint becomes "spanx, split 2" and a ToggleField shares the
        // enabled check box's cell; without one it is just "spanx".
        panel.add(enabledCheckBox, "spanx" + (enabledHint != null ? ", split 2" : ""));
        if (enabledHint != null) {
            panel.add(new ToggleField(enabledHint, new JComponent[]{enabledCheckBox}));
        }

        // Example: outside Windows dark mode this yields "newline 0, spanx, gapleft " followed by
        // the toolbar button size, which starts each option row on a new line with a zero gap and
        // indents it under the enabled check box.
        String rowConstraints = getRowConstraints() + ", spanx, gapleft " + UiConstants.toolbarButtonSize;

        // Record events and any subclass extras are placed only for non-client probes, and the
        // annotate check box only for servlet probes; the controls that are not placed are still
        // created and loaded.
        if (!probeType.isClientProbe()) {
            panel.add(bindToEnabled(recordEventsCheckBox), rowConstraints);
            addExtraControls(panel);
        }

        if (probeType.isServletProbe()) {
            panel.add(bindToEnabled(annotatePayloadsCheckBox), rowConstraints);
        }

        return panel;
    }

    protected void addExtraControls(JPanel panel) {
    }

    protected String getRowConstraints() {
        return "newline" + (GuiUtils.isWindowsDarkMode() ? "" : " 0");
    }

    protected String getEnabledHint() {
        return null;
    }

    protected String getColumnConstraints() {
        return "[][grow]";
    }

    /**
     * Ties the component's enabled state to enabledCheckBox through SwingLafUtils and returns the
     * same component, so it can be added inline.
     */
    protected <C extends JComponent> C bindToEnabled(C component) {
        return SwingLafUtils.bindEnabled(component, enabledCheckBox);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // One listener serves all three check boxes, so any toggle triggers onCheckBoxChanged.
        ActionListener actionListener = e -> onCheckBoxChanged();
        enabledCheckBox.addActionListener(actionListener);
        recordEventsCheckBox.addActionListener(actionListener);
        annotatePayloadsCheckBox.addActionListener(actionListener);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        ProbeSettings probeSettings = getItem();
        // All three states are loaded whatever the probe type, so saveSettings writes back
        // unchanged values for check boxes that createPanel did not place.
        enabledCheckBox.setSelected(probeSettings.isEnabled());
        recordEventsCheckBox.setSelected(probeSettings.isRecordEvents());

        annotatePayloadsCheckBox.setSelected(probeSettings.isAnnotatePayloads());
        if (probeType.isServletProbe()) {
            // The label comes from the type looked up from the item's name, not from the probeType
            // field. The result of ArgumentSplitter.split on its result key fills {0} of the
            // message.
            ProbeType newProbeType = ProbeType.fromName(getItem().getName());
            annotatePayloadsCheckBox.setText(FrontendMessages.getMessage("annotate.0.in.call.tree", new Object[]{ArgumentSplitter.split(newProbeType.getResultKey())}));
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        ProbeSettings probeSettings = getItem();
        ProbesView probesView = getProbesView();

        // Each trackChange call gets the new value first and the stored value second, and must run
        // before the matching setter; after it, the getter would return the new value and both
        // arguments would be equal.
        probesView.trackChange(enabledCheckBox.isSelected(), probeSettings.isEnabled());
        probeSettings.setEnabled(enabledCheckBox.isSelected());

        probesView.trackChange(recordEventsCheckBox.isSelected(), probeSettings.isRecordEvents());
        probeSettings.setRecordEvents(recordEventsCheckBox.isSelected());

        probesView.trackChange(annotatePayloadsCheckBox.isSelected(), probeSettings.isAnnotatePayloads());
        probeSettings.setAnnotatePayloads(annotatePayloadsCheckBox.isSelected());
    }

    protected ProbesView getProbesView() {
        // The cast holds for panels built by ProbeTable.createElement, which passes the table
        // itself.
        return ((ProbeTable) getTable()).getProbesView();
    }

    /**
     * applyProbeName and bindJavaOption both bind the option together with the value that
     * ProbeSettings resolves using the ProbesView's excluded names.
     */
    protected void applyProbeName(ListValueBinding<OptionValue> binding, String optionName) {
        ProbeSettings probeSettings = getItem();
        binding.bind(probeSettings.getOption(optionName),
                probeSettings.getOptionValue(optionName, getProbesView().getExcludedNames()));
    }

    /**
     * Before binding, the binding's field name is registered with the ProbesView under the
     * option's id.
     */
    protected void bindOptionValue(ListValueBinding<OptionValue> binding, String optionName) {
        OptionValue optionValue = getItem().getOption(optionName);
        applyJavaName(optionValue, binding.getFieldName());
        binding.bind(optionValue);
    }

    protected void bindJavaOption(ListValueBinding<ListOptionValue> binding, String optionName) {
        ProbeSettings probeSettings = getItem();
        binding.bind(probeSettings.getOption(optionName),
                probeSettings.getOptionValue(optionName, getProbesView().getExcludedNames()));
    }

    protected void bindJavaValue(ListValueBinding<ListOptionValue> binding, String optionName) {
        OptionValue optionValue = getItem().getOption(optionName);
        applyJavaName(optionValue, binding.getFieldName());
        binding.bind(optionValue);
    }

    private void applyJavaName(ListOptionValue listOptionValue, String componentName) {
        getProbesView().setName(listOptionValue.getId(), componentName);
    }

    /**
     * Both binding classes take their three sources from the owning ProbeTable, and they route
     * wrapComponent back to this panel so that bound components get the same wrapping as the
     * panel's own check boxes.
     */
    protected class OptionFieldBinding extends ValueBinding<OptionValue> {
        protected OptionFieldBinding(String fieldName) {
            super(fieldName, ProbeEditorPanel.this.toggleStyle,
                    ((ProbeTable) ProbeEditorPanel.this.getTable()).getOptionSource(),
                    ((ProbeTable) ProbeEditorPanel.this.getTable()).getProbeSource(),
                    ((ProbeTable) ProbeEditorPanel.this.getTable()).getConfigSource());
        }

        @Override
        public <C extends JComponent> C wrapComponent(C component) {
            return ProbeEditorPanel.this.wrapComponent(component);
        }
    }

    protected class ListOptionBinding extends ListValueBinding<ListOptionValue> {
        protected ListOptionBinding() {
            super(((ProbeTable) ProbeEditorPanel.this.getTable()).getOptionSource(),
                    ((ProbeTable) ProbeEditorPanel.this.getTable()).getProbeSource(),
                    ((ProbeTable) ProbeEditorPanel.this.getTable()).getConfigSource());
        }

        @Override
        public <C extends JComponent> C wrapComponent(C component) {
            return ProbeEditorPanel.this.wrapComponent(component);
        }
    }
}
