/*
 * Modal dialog that hosts a wizard panel as its content and takes its size from the panel's wizard
 * width and height. Closing goes through DialogCloseListener to the panel's cancel. The two
 * constructors differ only in the parent window.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.SystemUtil;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class WizardDialog extends AppDialog {

    /**
     * Read by DialogCloseListener and by the size overrides; assigned before initialize, which
     * uses it.
     */
    WizardPanel2 owner;

    public WizardDialog(WizardPanel2 owner, AppFrame frame) {
        super(frame);
        this.owner = owner;
        initialize();
    }

    public WizardDialog(WizardPanel2 owner, AppDialog dialog) {
        super(dialog);
        this.owner = owner;
        initialize();
    }

    public WizardPanel2 getWizard() {
        return owner;
    }

    @Override
    protected int getContentHeight() {
        return owner.getWizardHeight();
    }

    @Override
    protected int getContentWidth() {
        return owner.getWizardWidth();
    }

    private void initialize() {
        setContentPanel(owner);
        // On macOS an 11-pixel empty border is added below the content.
        if (SystemUtil.isMacOs()) {
            ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        setTitle(owner.getTitle());
        setModal(true);
        setBounds(computeBounds());
        // The window never closes by itself; only the listener's cancel hides it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new DialogCloseListener(this));
    }
}
