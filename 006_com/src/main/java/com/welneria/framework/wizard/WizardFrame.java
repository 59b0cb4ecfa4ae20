/*
 * Top-level window hosting a wizard panel as its content pane and sized from the panel's wizard
 * width and height. Its icon is taken from the given frame when one is passed. Closing is left to
 * FrameCloseListener, which cancels the wizard.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.SystemUtil;

import javax.swing.BorderFactory;

public class WizardFrame extends AppFrame {
    WizardPanel2 owner;

    public WizardFrame(WizardPanel2 owner, AppFrame appFrame) {
        this.owner = owner;
        configureFrame(appFrame);
    }

    @Override
    protected int getDefaultHeight() {
        return owner.getWizardHeight();
    }

    @Override
    protected int getDefaultWidth() {
        return owner.getWizardWidth();
    }

    private void configureFrame(AppFrame appFrame) {
        setContentPane(owner);
        if (SystemUtil.isMacOs()) {
            // The bottom border goes on the wizard panel itself, since the panel is the content
            // pane.
            owner.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        if (appFrame != null) {
            setIconImage(appFrame.getIconImage());
        }
        setTitle(owner.getTitle());
        setBounds(getInitialBounds(true));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new FrameCloseListener(this));
    }
}
