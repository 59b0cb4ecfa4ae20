/*
 * Settings panel for the JMS probe that adds a checkbox-guarded message resolution script under
 * the common options. The script is stored under the key "jmsResolver" through the base loadScript
 * and saveScript.
 */
package com.zendeno.frontend.settings.probes;

import com.sylanex.widgets.ScreenUtils;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class JmsConfigPanel extends ProbeConfigPanel {
    private ScriptField scriptField;

    public JmsConfigPanel(ProbeConfigView owner) {
        super(owner);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Created after super.initRenderer() because ScriptField reads the layoutHint that method
        // sets.
        scriptField = new ScriptField("Message resolution script:");
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = (JPanel) super.createBody();
        // Only the field's checkbox is bound to the Enabled toggle; the field itself is added
        // without attach.
        attach(scriptField.getCheckBox());
        panel.add(scriptField, "newline, spanx, growx, gapleft " + ScreenUtils.GAP);
        return panel;
    }

    @Override
    protected void update() {
        super.update();
        loadScript(scriptField, "jmsResolver");
    }

    @Override
    public void reset() {
        super.reset();
        saveScript(scriptField, "jmsResolver");
    }
}
