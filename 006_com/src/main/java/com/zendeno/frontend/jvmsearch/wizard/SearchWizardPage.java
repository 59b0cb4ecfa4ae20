/*
 * Serves as the base class for the search wizard's pages, giving them the wizard typed as
 * JvmSearchWizard, suppressing the title label and help id, and reporting finish as disabled.
 */
package com.zendeno.frontend.jvmsearch.wizard;

import com.welneria.framework.wizard.WizardPanel3;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class SearchWizardPage extends WizardPanel3
{
    public SearchWizardPage(JvmSearchWizard wizard, String pageName)
    {
        super(wizard, pageName);
    }

    public void createTitleLabel()
    {
    }

    protected JvmSearchWizard getWizard2()
    {
        return (JvmSearchWizard) getWizard();
    }

    /**
     * Matches the button's preferred height to the field's while keeping its width: a 90 by 30
     * button beside a field 22 high becomes 90 by 22.
     */
    protected JPanel createFieldWithButton(JTextField field, JButton button)
    {
        JPanel panel = new JPanel(new BorderLayout());
        Dimension size = button.getPreferredSize();
        size.height = field.getPreferredSize().height;
        button.setPreferredSize(size);
        panel.add(field, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }

    @Override
    public String getHelpId()
    {
        return null;
    }

    @Override
    protected boolean isFinishDisabled()
    {
        return true;
    }
}
