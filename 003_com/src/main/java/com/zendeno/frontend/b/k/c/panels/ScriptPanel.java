/*
 * Edits a probe option's script through a single binding field placed after a label in a
 * two-column layout. `refresh` builds a binding context from the current probe view and loads the
 * stored script into the field. `apply` saves the field back and `disposePanel` releases it.
 * `initUi` must create the field before `createContent` adds it.
 */
package com.zendeno.frontend.b.k.c.panels;

import com.zendeno.config.ProbeSource;
import com.zendeno.config.binding.ProbeBindingContext;
import com.zendeno.config.binding.ProbeFlag;
import com.zendeno.config.probe.options.ScriptActions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.common.binding.ProbeBinding;
import com.zendeno.frontend.ui.probe.ProbeView;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptPanel extends OptionPanel {

    private ScriptField scriptField;

    public ScriptPanel(PanelContext context) {
        super(context);
    }

    @Override
    protected void apply() {
        super.apply();
        scriptField.save(getSettings().getScript());
    }

    @Override
    protected void refresh() {
        super.refresh();
        // The binding context is rebuilt on each `refresh` from the probe view cast to
        // `ProbeSource`, so the field is bound to the probe as it is at refresh time.
        ProbeBindingContext bindingContext = ScriptActions.createBindingContext((ProbeSource) getProbe());
        scriptField.load(getSettings().getScript(), bindingContext);
        scriptField.setEditable(getDialog().isEditable());
    }

    private ScriptActions getSettings() {
        return (ScriptActions) getOptions();
    }

    @Override
    protected void initUi() {
        super.initUi();
        scriptField = new ScriptField();
    }

    @Override
    protected JComponent createContent() {
        // The first column sizes to the label and the second grows and fills, so the script field
        // takes the remaining width.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]", "[]"));
        panel.add(registerComponent(new JLabel(FrontendMessages.getString("script.label"))));
        panel.add(scriptField);
        registerComponent(panel);
        return panel;
    }

    @Override
    public void disposePanel() {
        super.disposePanel();
        scriptField.disposeRow();
    }

    private ProbeView getProbe() {
        return getDialog().getViewContext().getProbeView();
    }

    private class ScriptField extends ProbeBinding<ProbeFlag> {
        private ScriptField() {
            super(getProbe().getSessionInfo(), getProbe().getProbeInfo(), getProbe());
        }

        @Override
        public <C extends JComponent> C register(C component) {
            return ScriptPanel.this.registerComponent(component);
        }
    }

}
