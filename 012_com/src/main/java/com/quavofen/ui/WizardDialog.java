/*
 * Modal dialog host for a Wizard, sized from the wizard's default width and height and centered on
 * screen. Closing the window calls Wizard.cancel, which marks the wizard cancelled and hides it
 * through the wizard's own setVisible path.
 */
package com.quavofen.ui;

import com.app.core.PlatformInfo;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

public class WizardDialog extends BaseDialog
{
    private Wizard wizard;

    public WizardDialog(Wizard wizard, CascadeFrame cascadeFrame)
    {
        super(cascadeFrame);
        this.wizard = wizard;
        initLayout();
    }

    public WizardDialog(Wizard wizard, BaseDialog baseDialog)
    {
        super(baseDialog);
        this.wizard = wizard;
        initLayout();
    }

    @Override
    protected int getPreferredHeight() {
        return wizard.getDefaultHeight();
    }

    @Override
    protected int getPreferredWidth() {
        return wizard.getDefaultWidth();
    }

    private void initLayout()
    {
        setMainPanel(wizard);

        // Adds an 11-pixel bottom margin, only under the Aqua look and feel.
        if (PlatformInfo.isAquaLookAndFeel())
        {
            ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }

        setTitle(wizard.getTitle());
        // Modal, so Wizard.setVisible(true) blocks until the wizard hides the dialog.
        setModal(true);
        setBounds(getCenteredBounds());
        // closing is handled by the wizard itself
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowEvent)
            {
                wizard.cancel();
            }
        });
    }
}
