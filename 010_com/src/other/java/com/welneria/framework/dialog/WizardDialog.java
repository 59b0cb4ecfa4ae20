/*
 * Wraps a WizardPanel in a modal dialog whose default size comes from the panel's base height and
 * preferred width. The close button does not hide the window itself; it calls the wizard's cancel,
 * which hides the dialog through WizardPanel.setVisible(false).
 */
package com.welneria.framework.dialog;

import com.welneria.framework.gui.BaseDialog;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

public class WizardDialog extends BaseDialog
{
    private WizardPanel wizard;

    public WizardDialog(WizardPanel pnl, Window parentWindow)
    {
        super(parentWindow);
        // Must be set before initWindow, which reads the wizard for the content, the title and the
        // size overrides.
        wizard = pnl;
        initWindow();
    }

    public WizardPanel getWizard()
    {
        return wizard;
    }

    @Override
    protected int getDefaultHeight()
    {
        return wizard.getBaseHeight();
    }

    @Override
    protected int getDefaultWidth()
    {
        return wizard.getPreferredWidth();
    }

    private void initWindow()
    {
        setContentPanel(wizard);
        setTitle(wizard.getTitle());
        setModal(true);
        setBounds(computeBounds());
        // Closing is left to the listener below, so the wizard can mark itself finished before it
        // hides.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                wizard.cancel();
            }
        });
    }
}
