/*
 * Extends the generic probe editor with one option field that selects the file filter script,
 * stored under the option name "fileFilter". The field is created along with the other components
 * and placed on its own indented row. load fills it from the probe table's options, save writes it
 * back, and it is disposed together with the panel.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.UiConstants;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileFilterPanel extends ProbeEditorPanel {

    private OptionFieldBinding scriptField;
    
    public FileFilterPanel(ProbeType probeType, ProbeTable probesView) {
        super(probeType, probesView);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        scriptField = new OptionFieldBinding(FrontendMessages.getMessage("file.filter.script.header.label"));
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // Bound to the probe's enable check box before it is placed; the row spans all columns and
        // grows.
        bindToCheckBox(scriptField.getComponent());
        panel.add(scriptField, "newline, spanx, growx, gapleft " + UiConstants.checkBoxWidth);
        return panel;
    }

    @Override
    protected void load() {
        super.load();
        // The name is applied before the choices are loaded, and "fileFilter" must match the name
        // used in save.
        applyProbeName(scriptField, "fileFilter");
        scriptField.setOptionValues(getProbeTable().getOptions());
    }

    @Override
    public void save() {
        super.save();
        bindOptionValue(scriptField, "fileFilter");
    }

    @Override
    public void dispose() {
        super.dispose();
        scriptField.dispose();
    }
    
}
