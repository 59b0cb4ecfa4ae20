/*
 * The final page of the trigger wizard. It disables going back and shows an OK button in place of
 * next. Pressing OK applies the wizard and hides its window. Any other button goes to the
 * inherited handler. The content is a single wrapping text saying that the trigger list will be
 * updated.
 */
package com.zendeno.frontend.triggers.pages;

import com.install4j.runtime.util.DisplayTextArea;
import com.zendeno.frontend.triggers.ui.TriggerWizard;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishedPage extends SettingsPanel {
    private static final String NAME = FinishedPage.class.getName();

    public FinishedPage(TriggerWizard wizard) {
        super(wizard, NAME);
    }

    public void actionPerformed(ActionEvent e) {
        // OK is the relabelled next button, so pressing it first applies the trigger through the
        // wizard and then hides the wizard's window.
        if (e.getSource() == nextButton) {
            getWizard().apply();
            getParentWizard().setVisible(false);
        } else {
            super.actionPerformed(e);
        }
    }

    public String getPageTitle() {
        return "Finished";
    }

    protected String getCompletionMessage() {
        return "Trigger configuration completed";
    }

    protected void createControls() {
        super.createControls();
        // This runs after super.createControls, because the back and next buttons exist only once
        // the base class has made them.
        backButton.setEnabled(false);
        nextButton.setText("OK");
    }

    protected JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0"));
        DisplayTextArea text = new DisplayTextArea();
        text.setText("The trigger configuration has been completed successfully. " +
                "If you click OK, the trigger will be updated in the list of triggers.\n\n" +
                "Please note that if the session is currently active, you will have to restart " +
                "the profiled application in order to make the new settings effective.");
        // wmin 0 lets the text area shrink below its preferred width, so it wraps inside the panel
        // instead of forcing the panel wider.
        panel.add(text, "growx, wmin 0");
        return panel;
    }
}
