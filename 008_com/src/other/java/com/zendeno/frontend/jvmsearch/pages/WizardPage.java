/*
 * Common base for the JVM search wizard pages. It provides a no-op onLeave hook, typed access to
 * the owning JvmSearchWizard and a helper that lays out a text field with a trailing button. By
 * default a page has no description and is always valid.
 */
package com.zendeno.frontend.jvmsearch.pages;

import com.toolkit.core.wizard.AbstractWizardPage;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class WizardPage extends AbstractWizardPage {
    public WizardPage(JvmSearchWizard dialog, String id) {
        super(dialog, id);
    }

    public void onLeave() {
    }

    protected JvmSearchWizard getDialog() {
        return (JvmSearchWizard) getParentDialog();
    }

    /**
     * The button keeps its preferred width but takes the field's preferred height, so the two line
     * up. The field in the centre gets the remaining width.
     */
    protected JPanel createFieldWithButton(JTextField f, JButton button) {
        JPanel panel = new JPanel(new BorderLayout());
        Dimension dimension = button.getPreferredSize();
        dimension.height = f.getPreferredSize().height;
        button.setPreferredSize(dimension);
        panel.add(f, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected boolean isPageValid() {
        return true;
    }
}
