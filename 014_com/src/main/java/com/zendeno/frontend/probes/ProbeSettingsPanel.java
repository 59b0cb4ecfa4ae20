/*
 * Edits one probe row of the probe table: an Enabled box, plus record-events and annotate-payloads
 * boxes whose enabled state follows it. createRenderer builds the boxes and must run before
 * isSkinEnabled, addFocusBehavior, buildContent and commit, all of which use them. buildContent
 * loads the boxes from the row's ProbeConfig, and commit writes them back after reporting each
 * change to the owning ProbesPanel. The static create picks a subclass per probe type, and each
 * subclass extends these steps by calling super first.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ColumnGroup;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.listedit.ListCellPanel;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.script.dialog.BasicScriptPanel;
import com.zendeno.frontend.script.dialog.ScriptEnablePanel;
import com.zendeno.settings.ProbeType;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.classpath.ScriptEntry;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel for a single probe in the probe list.
 */
public class ProbeSettingsPanel extends ListCellPanel<ProbeConfig> {
    /**
     * Set as the component names of the three boxes in createRenderer.
     */
    public static final String ENABLED_NAME = "probeEnabled";
    public static final String RECORD_EVENTS_NAME = "recordEvents";
    public static final String ANNOTATE_PAYLOADS_NAME = "annotatePayloads";

    public static final String PROBES_CONFIG_KEY = "zendeno.probes";

    private ProbeType probeType;

    private JCheckBox enabledBox;
    private JCheckBox recordEventsBox;
    private JCheckBox annotatePayloadsBox;
    /**
     * Shared by every ProbeTableSection built for this panel. It is created in createRenderer, so
     * sections must be built after super.createRenderer.
     */
    private ColumnGroup toggleModel;

    /**
     * Chooses the editor class for a probe type. Types grouped without a special case get this
     * base panel, and any type not listed throws with the type's name as its message.
     */
    public static ProbeSettingsPanel create(ProbeType probeType, ProbeTablePanel list) {
        switch (probeType) {
            case FILE:
                return new FileProbePanel(probeType, list);
            case RMI:
                return new RmiProbeSettings(probeType, list);
            case JDBC:
                return new JdbcProbeSettings(probeType, list);
            case JMS:
                return new JmsProbeSettings(probeType, list);
            case SERVLET:
                return new ServletProbeSettings(probeType, list);
            case PERSISTENCE:
                return new JpaProbeSettings(probeType, list);
            case MONGO_DB:
                return new MongoProbeSettings(probeType, list);
            case EXCEPTIONS:
                return new ExceptionProbePanel(probeType, list);
            case CLASS_LOADER:
            case SOCKET:
            case JNDI:
            case WS:
            case PROCESS:
            case HBASE:
            case CASSANDRA:
                return new ProbeSettingsPanel(probeType, list);
            default:
                throw new RuntimeException(probeType.toString());
        }
    }

    public ProbeSettingsPanel(ProbeType probeType, ProbeTablePanel list) {
        super(list);
        this.probeType = probeType;
    }

    @Override
    protected int getLeftPadding() {
        return 32;
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        enabledBox = applyCellStyle(new JCheckBox("Enabled"));
        enabledBox.setName(ENABLED_NAME);

        recordEventsBox = applyCellStyle(new JCheckBox("Record single events"));
        recordEventsBox.setName(RECORD_EVENTS_NAME);

        // Starts with a single space as text. buildContent replaces it for instrumentable probes,
        // the only ones whose layout shows this box.
        annotatePayloadsBox = applyCellStyle(new JCheckBox(" "));
        annotatePayloadsBox.setName(ANNOTATE_PAYLOADS_NAME);

        toggleModel = new ColumnGroup(true, false);
    }

    protected JCheckBox applySelectionColors() {
        return recordEventsBox;
    }

    @Override
    protected JComponent isSkinEnabled() {
        // When a warning exists, "split 2" makes the Enabled box share its row with the warning
        // group; without one, the box spans every column alone.
        JPanel panel = applyCellStyle(new JPanel(new MigLayout("insets 0", getColumnLayout())));
        String warning = getWarning();
        panel.add(enabledBox, "spanx" + (warning != null ? ", split 2" : ""));
        if (warning != null) {
            panel.add(new ComponentGroup(warning, new JComponent[]{enabledBox}));
        }
        {
            // Sub-options go on new rows with zero gap and a left indent. Class-loader probes get
            // no record-events box, and only instrumentable probes get the annotate box.
            String layoutConstraints = "newline 0, spanx, gapleft " + Dimens.GAP_LEFT;
            if (!probeType.isClassLoader()) {
                panel.add(bindEnabled(recordEventsBox), layoutConstraints);
            }
            if (probeType.isInstrumentable()) {
                panel.add(bindEnabled(annotatePayloadsBox), layoutConstraints);
            }
        }
        return panel;
    }

    protected String getWarning() {
        return null;
    }

    protected String getColumnLayout() {
        return "[][grow]";
    }

    /**
     * Usable only after createRenderer, since enabledBox is null before that.
     */
    protected <C extends JComponent> C bindEnabled(C component) {
        return SwingLafUtils.bindEnabled(component, enabledBox);
    }

    @Override
    protected void addFocusBehavior() {
        super.addFocusBehavior();
        // One listener on all three boxes calls refreshCell on any toggle.
        ActionListener listener = e -> refreshCell();
        enabledBox.addActionListener(listener);
        recordEventsBox.addActionListener(listener);
        annotatePayloadsBox.addActionListener(listener);
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        ProbeConfig value = getValue();
        enabledBox.setSelected(value.isEnabled());
        recordEventsBox.setSelected(value.isRecordEvents());
        annotatePayloadsBox.setSelected(value.isAnnotatePayloads());
        if (this.probeType.isInstrumentable()) {
            // This local shadows the field and is looked up from the edited value's name. An
            // operation name such as "Queries" gives the label "Annotate queries in call tree".
            ProbeType probeType = ProbeType.getByName(getValue().getName());
            annotatePayloadsBox.setText("Annotate " + StringUtils.decapitalize(probeType.getOperationName()) + " in call tree");
        }
    }

    @Override
    public void commit() {
        super.commit();
        ProbeConfig value = getValue();
        ProbesPanel probesPanel = getProbeConf();
        {
            // In each block, the change is reported with the new and old values before the setter
            // overwrites the old value.
            probesPanel.recordChange(enabledBox.isSelected(), value.isEnabled());
            value.setEnabled(enabledBox.isSelected());
        }
        {
            probesPanel.recordChange(recordEventsBox.isSelected(), value.isRecordEvents());
            value.setRecordEvents(recordEventsBox.isSelected());
        }
        {
            probesPanel.recordChange(annotatePayloadsBox.isSelected(), value.isAnnotatePayloads());
            value.setAnnotatePayloads(annotatePayloadsBox.isSelected());
        }
    }

    /**
     * Assumes the owning list is a ProbeTablePanel; otherwise the cast fails.
     */
    protected ProbesPanel getProbeConf() {
        return ((ProbeTablePanel) getList()).getProbeConf();
    }

    protected void addEntries(BasicScriptPanel<ScriptEntry> generator, String key) {
        ProbeConfig probeConf = getValue();

        // Loads the stored script entry for the key, together with a script call built from the
        // probes panel's class-path entries.
        generator.loadScript(probeConf.getScriptConfig(key),
                probeConf.createScriptCall(key, getProbeConf().getClassPathEntries()));
    }

    protected void applyEntry(BasicScriptPanel<ScriptEntry> generator, String key) {
        ScriptEntry cfg = getValue().getScriptConfig(key);

        // Stores the editor's current text under the entry's own key in the probes panel, then
        // hands the entry back to the editor.
        getProbeConf().storeScript(cfg.getKey(), generator.getScriptText());
        generator.setEntry(cfg);
    }

    protected class ProbeTableSection extends ScriptEnablePanel<ScriptEntry> {

        protected ProbeTableSection(String title) {
            // Being an inner class, it takes the outer toggleModel and the list's providers, which
            // resolve only when the list sits under a SessionSettingsDialog. Its style comes from
            // the outer panel.
            super(title, ProbeSettingsPanel.this.toggleModel,
                    ((ProbeTablePanel) ProbeSettingsPanel.this.getList()).getProbeSet(),
                    ((ProbeTablePanel) ProbeSettingsPanel.this.getList()).getProbeSettings(),
                    ((ProbeTablePanel) ProbeSettingsPanel.this.getList()).getProbeContext());
            styleComponent(this);
        }

        @Override
        protected boolean isStyled() {
            return true;
        }

        @Override
        protected JComponent getStyleSource() {
            return ProbeSettingsPanel.this;
        }
    }

}
