/*
 * Detail panel shown for a built-in probe row, with checkboxes for enabled, record on startup,
 * record single events and payload annotation; forType picks the subclass for a probe type.
 * initRenderer creates the controls, and createBody lays them out with the dependent boxes bound
 * to the Enabled box. update copies the ProbeConfig into the boxes, and reset writes them back
 * while reporting each new and old value to BuiltInProbesPanel. Subclasses extend these methods
 * and use attach, loadScript, saveScript and the inner script editors to add probe-specific
 * fields.
 */
package com.zendeno.frontend.settings.probes;

import com.welneria.framework.util.Identifiers;
import com.sylanex.ui.widgets.LayoutHint;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.widgets.labels.CaptionLabel;
import com.lordelix.view.RowDetailPanel;
import com.zendeno.frontend.scripteditor.CheckBoxField;
import com.zendeno.frontend.scripteditor.ScriptEditorPanel;
import com.zendeno.model.ProbeType;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.script.signature.ScriptDescriptor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeConfigPanel extends RowDetailPanel<ProbeConfig> {
    /**
     * Maps each probe type to its panel; types without extra options share the plain panel. Any
     * type not listed here throws a RuntimeException carrying the type's name.
     */
    public static ProbeConfigPanel forType(ProbeType type, ProbeConfigView owner) {
        switch (type) {
            case JDBC:
                return new JdbcConfigPanel(owner);
            case PERSISTENCE:
                return new JpaProvidersPanel(owner);
            case JMS:
                return new JmsConfigPanel(owner);
            case SERVLET:
                return new UrlSplittingPanel(owner);
            case FILE:
            case JNDI:
            case PROCESS:
            case SOCKET:
                return new ProbeConfigPanel(owner);
            default:
                throw new RuntimeException(type.toString());
        }
    }

    private JCheckBox enabledBox;
    private JCheckBox recordOnStartupBox;
    private JCheckBox recordSingleEventsBox;
    private JCheckBox annotateBox;
    /**
     * Shared by ScriptField editors; it is only set in initRenderer, so such fields must be
     * created after super.initRenderer() has run.
     */
    private LayoutHint layoutHint;

    public ProbeConfigPanel(ProbeConfigView owner) {
        super(owner);
    }

    @Override
    protected int leftPadding() {
        return 32;
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        enabledBox = register(new JCheckBox("Enabled"));
        recordOnStartupBox = register(new JCheckBox("Record on startup"));
        recordSingleEventsBox = register(new JCheckBox("Record single events"));
        // The text is a placeholder; update replaces it with an operation-specific caption when
        // hasAnnotation() returns true.
        annotateBox = register(new JCheckBox(" "));
        layoutHint = new LayoutHint(true, false);
    }

    protected LayoutHint getLayoutHint() {
        return layoutHint;
    }

    protected JCheckBox getRecordSingleEventsBox() {
        return recordSingleEventsBox;
    }

    @Override
    protected JComponent createBody() {
        // The column spec comes from getColumnSpec so subclasses can change it; the body panel is
        // registered like the checkboxes.
        JPanel body = register(new JPanel(new MigLayout("insets 0", getColumnSpec())));
        body.add(enabledBox, "spanx");
        String constraints = "newline 0, spanx, gapleft " + ScreenUtils.GAP;
        body.add(attach(recordOnStartupBox), constraints);
        body.add(attach(recordSingleEventsBox), constraints);
        // A subclass returning false leaves the annotate box out of the layout, yet update and
        // reset still sync it with the config.
        if (hasAnnotation())
            body.add(attach(annotateBox), constraints);
        return body;
    }

    protected String getColumnSpec() {
        return "[][grow]";
    }

    protected boolean hasAnnotation() {
        return true;
    }

    protected <T extends JComponent> T attach(T component) {
        // Binds the component to the Enabled box through SwingLafUtils.bindToToggle and returns it
        // typed as T, so it can be used inline inside add().
        return SwingLafUtils.bindToToggle(component, enabledBox);
    }

    protected JLabel createLabel(String text) {
        return SwingLafUtils.bindToToggle(register(new CaptionLabel(text)), enabledBox);
    }

    @Override
    protected void installFocusHandler() {
        super.installFocusHandler();
        // A click on any of the four checkboxes refreshes this row's table cell.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProbeConfigPanel.this.refreshCell();
            }
        };
        enabledBox.addActionListener(listener);
        recordOnStartupBox.addActionListener(listener);
        recordSingleEventsBox.addActionListener(listener);
        annotateBox.addActionListener(listener);
    }

    @Override
    protected void update() {
        super.update();
        ProbeConfig config = getItem();
        enabledBox.setSelected(config.isEnabled());
        recordOnStartupBox.setSelected(config.isRecordOnStartup());
        recordSingleEventsBox.setSelected(config.isRecordEvents());
        annotateBox.setSelected(config.isAnnotatePayloads());
        if (hasAnnotation()) {
            // The caption comes from the probe type that is looked up by the config's agent class
            // name; its operation label is normalized and placed inside "Annotate ... in call
            // tree".
            ProbeType type = ProbeType.findByAgentClassName(getItem().getName());
            annotateBox.setText("Annotate " + Identifiers.normalize(type.getOperationLabel()) + " in call tree");
        }
    }

    @Override
    public void reset() {
        super.reset();
        ProbeConfig config = getItem();
        BuiltInProbesPanel panel = getProbesPanel();
        // Each recordChange gets the edited value and the stored value before the setter
        // overwrites it; calling the setter first would pass two equal values.
        panel.recordChange(enabledBox.isSelected(), config.isEnabled());
        config.setEnabled(enabledBox.isSelected());
        panel.recordChange(recordOnStartupBox.isSelected(), config.isRecordOnStartup());
        config.setRecordOnStartup(recordOnStartupBox.isSelected());
        panel.recordChange(recordSingleEventsBox.isSelected(), config.isRecordEvents());
        config.setRecordEvents(recordSingleEventsBox.isSelected());
        panel.recordChange(annotateBox.isSelected(), config.isAnnotatePayloads());
        config.setAnnotatePayloads(annotateBox.isSelected());
    }

    protected BuiltInProbesPanel getProbesPanel() {
        return ((ProbeConfigView) getOwner()).getBuiltInProbesPanel();
    }

    protected void loadScript(ScriptEditorPanel<ScriptDescriptor> editor, String scriptKey) {
        ProbeConfig item = getItem();
        // The script is loaded together with a method config built for the same key and the probe
        // panel's current names.
        editor.load(item.getScriptConfig(scriptKey), item.buildMethodConfig(scriptKey, getProbesPanel().getNames()));
    }

    protected void saveScript(ScriptEditorPanel<ScriptDescriptor> editor, String scriptKey) {
        ScriptDescriptor script = getItem().getScriptConfig(scriptKey);
        // The change is recorded under the descriptor's own key with the editor text before apply
        // copies the edit into the descriptor.
        getProbesPanel().recordScriptChange(script.getKey(), editor.getScriptText());
        editor.apply(script);
    }

    /**
     * Plain script editor for subclasses, wired to the view's probe model, probe types and config
     * owner; it reports itself as required and uses this panel as its container.
     */
    protected class ScriptArea extends ScriptEditorPanel<ScriptDescriptor> {
        protected ScriptArea() {
            super(((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getProbeModel(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getProbeTypes(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getConfigOwner());
            register(this);
        }

        @Override
        protected boolean isRequired() {
            return true;
        }

        @Override
        protected JComponent getContainer() {
            return ProbeConfigPanel.this;
        }
    }

    /**
     * Checkbox-guarded variant that shares the panel's layoutHint, so it must be constructed after
     * initRenderer has assigned that field.
     */
    protected class ScriptField extends CheckBoxField<ScriptDescriptor> {
        protected ScriptField(String label) {
            super(label, ProbeConfigPanel.this.layoutHint,
                    ((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getProbeModel(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getProbeTypes(),
                    ((ProbeConfigView) ProbeConfigPanel.this.getOwner()).getConfigOwner());
            register(this);
        }

        @Override
        protected boolean isRequired() {
            return true;
        }

        @Override
        protected JComponent getContainer() {
            return ProbeConfigPanel.this;
        }
    }
}
