/*
 * Hosts a PhasedDialog as the content panel of a modal dialog owned by the given window. Its base
 * size comes from the dialog's base height and preferred width. On macOS the content pane gets 11
 * pixels of bottom padding. The close box is routed to the dialog's cancel instead of closing the
 * window directly.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.BaseDialog;
import com.install4j.api.Util;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.WindowConstants;

public class DialogWindow extends BaseDialog {
    private PhasedDialog dialog;

    public DialogWindow(PhasedDialog s, Window p) {
        super(p);
        // Assigned after super(p) but before initialize, which reads it.
        dialog = s;
        initialize();
    }

    public PhasedDialog getDialog() {
        return dialog;
    }

    @Override
    protected int getBaseHeight() {
        return dialog.getBaseHeight();
    }

    @Override
    protected int getBaseWidth() {
        return dialog.getPreferredWidth();
    }

    private void initialize() {
        setContentPanel(dialog);
        if (Util.isMacOS()) {
            ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        setTitle(dialog.getTitle());
        setModal(true);
        setBounds(computeBounds());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.cancel();
            }
        });
    }
}
