/*
 * Base for the JVM search wizard's steps. It ties each step to a JvmWizard, gives subclasses an
 * empty onShown hook and a helper for a text field with a button beside it, reports no help topic
 * and marks every step cancelable.
 */
package com.zendeno.frontend.jvmsettings.dialogs;

import com.welneria.framework.wizard.WizardStepPanel;
import com.zendeno.frontend.jvmsettings.JvmWizard;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AbstractJvmDialog extends WizardStepPanel
{
    public AbstractJvmDialog(JvmWizard wizard, String className)
    {
        super(wizard, className);
    }

    public void onShown()
    {
    }

    protected JvmWizard getWizard()
    {
        return (JvmWizard)getWizardPanel();
    }

    protected JPanel createFieldRow(JTextField field, JButton button)
    {
        JPanel hostRow = new JPanel(new BorderLayout());
        // The button keeps its preferred width but takes the field's preferred height, so the pair
        // lines up in one row, with the field filling the centre and the button at the east edge.
        Dimension dim = button.getPreferredSize();
        dim.height = field.getPreferredSize().height;
        button.setPreferredSize(dim);
        hostRow.add(field, "Center");
        hostRow.add(button, "East");
        return hostRow;
    }

    @Override
    public String getHelpTopic()
    {
        return null;
    }

    @Override
    protected boolean isCancelable()
    {
        return true;
    }
}
