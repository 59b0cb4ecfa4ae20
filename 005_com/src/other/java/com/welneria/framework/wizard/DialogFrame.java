/*
 * Hosts a PhasedDialog as the content pane of a top-level frame, whose default size comes from the
 * dialog's base height and preferred width. Setup copies the parent's icon and the dialog title
 * and sizes the frame with computeBounds. On macOS it also adds 11 pixels of bottom padding to the
 * dialog. Closing the frame does not dispose it; the close goes to the dialog's cancel, which
 * marks it finished and hides it.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.gui.BaseFrame;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.WindowConstants;

public class DialogFrame extends BaseFrame {
    private PhasedDialog dialog;

    public DialogFrame(PhasedDialog d, BaseFrame parent) {
        this.dialog = d;
        // The dialog must be assigned before this, since the content pane and the title are read
        // from it.
        initialize(parent);
    }

    @Override
    protected int getDefaultHeight() {
        return dialog.getBaseHeight();
    }

    @Override
    protected int getDefaultWidth() {
        return dialog.getPreferredWidth();
    }

    private void initialize(BaseFrame parent) {
        setContentPane(dialog);
        if (Util.isMacOS()) {
            dialog.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        if (parent != null) {
            setIconImage(parent.getIconImage());
        }
        setTitle(dialog.getTitle());
        setBounds(computeBounds(true));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.cancel();
            }
            @Override
            public void windowOpened(WindowEvent e) {
                // Sync the toolkit once the window has opened.
                Toolkit.getDefaultToolkit().sync();
            }
        });
    }
}
