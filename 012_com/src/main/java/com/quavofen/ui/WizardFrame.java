/*
 * Frame host for a Wizard that uses the wizard as its content pane, sizes itself from the wizard's
 * defaults and takes the parent's icon. As with the dialog host, closing the window calls
 * Wizard.cancel.
 */
package com.quavofen.ui;

import com.app.core.PlatformInfo;
import com.app.ui.CascadeFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.WindowConstants;

public class WizardFrame extends CascadeFrame
{
    private Wizard wizard;

    public WizardFrame(Wizard wizard, CascadeFrame cascadeFrame)
    {
        this.wizard = wizard;
        initFrame(cascadeFrame);
    }

    @Override
    protected int getDefaultHeight() {
        return wizard.getDefaultHeight();
    }

    @Override
    protected int getDefaultWidth() {
        return wizard.getDefaultWidth();
    }

    private void initFrame(CascadeFrame parent)
    {
        setContentPane(wizard);
        if (PlatformInfo.isAquaLookAndFeel())
        {
            // The border goes on the wizard because the wizard is the content pane itself; Aqua
            // only.
            wizard.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }

        if (parent != null)
        {
            // The parent may be null, in which case no icon is set here.
            setIconImage(parent.getIconImage());
        }

        setTitle(wizard.getTitle());
        setBounds(computeBounds(true));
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
