/*
 * The base class for trigger wizard pages. The constructor builds the page through initPage, and
 * each subclass supplies its body through createContent. validatePage first calls the
 * beforeValidate hook, so subclasses can copy control values into the trigger before the inherited
 * validation runs.
 */
package com.zendeno.frontend.triggers.pages;

import com.zendeno.frontend.settings.WizardStep;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public abstract class SettingsPanel extends WizardStep {
    public SettingsPanel(TriggerWizard wizard, String name) {
        super(wizard, name);
        // This runs inside the super constructor chain, before the body of any subclass
        // constructor.
        initPage();
    }

    protected abstract JPanel createContent();

    public TriggerWizard getWizard() {
        return (TriggerWizard)getParentWizard();
    }

    public boolean validatePage() {
        beforeValidate();
        return super.validatePage();
    }

    protected void beforeValidate() {
    }

    protected void createControls() {
        super.createControls();
        nextButton.setEnabled(true);
    }

    protected void layoutContent(GridBagConstraints gbc) {
        // A page that is not scrollable takes all spare vertical space and fills both directions.
        // A scrollable page keeps its natural height.
        if (!isScrollable()) {
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
        }

        add(createContent(), gbc);
        // Advancing the row puts anything laid out afterwards below the content.
        gbc.gridy++;
    }

    public String getPageTitle() {
        return getName();
    }

    public void refreshValues() {
    }
}
