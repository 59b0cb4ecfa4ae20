/*
 * Base class for the setup wizard's pages: it reaches the owning SetupWizard through the inherited
 * dialog, offers an empty saveSettings hook for subclasses to override, and builds a row with a
 * text field next to a button.
 */
package com.zendeno.frontend.setup;

import com.zendeno.frontend.app.WizardStep;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AbstractWizardPage extends WizardStep
{
    public AbstractWizardPage(SetupWizard wizard, String title)
    {
        super(wizard, title);
    }

    public void saveSettings()
    {
    }

    protected SetupWizard getWizard()
    {
        return (SetupWizard) getDialog();
    }

    protected JPanel buildFieldRow(JTextField textField, JButton button)
    {
        JPanel panel = new JPanel(new BorderLayout());

        Dimension prefSize = button.getPreferredSize();
        // The button keeps its own preferred width but takes the text field's height, so the field
        // and the button line up in the row.
        prefSize.height = textField.getPreferredSize().height;
        button.setPreferredSize(prefSize);

        panel.add(textField, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }
}
