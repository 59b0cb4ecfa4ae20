/*
 * Hosts a WizardPanel as the content pane of a frame, sized from the panel's base height and
 * preferred width. Setup copies the parent frame's icons when one is given and adds bottom padding
 * on macOS. The close button goes to the wizard's cancel instead of closing the frame directly,
 * and the toolkit is synced once the frame first opens.
 */
package com.welneria.framework.dialog;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

public class WizardFrame extends BaseFrame
{
    private WizardPanel wizard;

    public WizardFrame(WizardPanel pnl, BaseFrame parentFrame)
    {
        super();
        // Set before setupFrame, which reads the wizard for content, title and default size.
        wizard = pnl;
        setupFrame(parentFrame);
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

    private void setupFrame(BaseFrame parentFrame)
    {
        setContentPane(wizard);
        if (Util.isMacOS())
        {
            // On macOS the wizard content gets an 11-pixel empty bottom margin.
            wizard.setBorder(GuiUtils.createEmptyBorder(0, 0, 11, 0));
        }
        if (parentFrame != null)
        {
            // A null parent leaves the frame's icons untouched here; showFrameWithIcons can still
            // set them afterward.
            GuiUtils.copyIconImages(parentFrame, this);
        }
        setTitle(wizard.getTitle());
        setBounds(computeBounds(true));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                wizard.cancel();
            }

            @Override
            public void windowOpened(WindowEvent evt)
            {
                // Flushes pending drawing to the screen once the frame has first opened.
                Toolkit.getDefaultToolkit().sync();
            }
        });
    }
}
