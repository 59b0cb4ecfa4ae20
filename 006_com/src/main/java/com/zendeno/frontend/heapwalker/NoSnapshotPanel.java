/*
 * Placeholder panel for the heap walker when no snapshot has been taken. It passes the snapshot
 * action and the two halves of a sentence to the text-and-button base panel. It then extends the
 * base layout with a bold "Note:" label and a wrapping note explaining that snapshots can be slow
 * when memory or address space is short.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.d.b.panels.TextButtonPanel;

import javax.swing.JLabel;

@SuppressWarnings("UnusedDeclaration")
public class NoSnapshotPanel extends TextButtonPanel {

    public NoSnapshotPanel(HeapWalkerView view, ToolbarAction snapshotAction) {
        super(view, snapshotAction, "No snapshot has been taken. Press",
              "to take a new snapshot of the heap");
    }

    @Override
    protected void initLayout() {
        // The base layout is built first so the note is added after it.
        super.initLayout();
        // The constraints start a new row after a double paragraph gap and split it, so the note
        // label added next shares the row with this label.
        add(SwingUtils.makeBold(new JLabel("Note: ")), "newline 2*para, split");
        // NoteTextArea reports its preferred size as its minimum, so the layout cannot squeeze the
        // note below the size its text needs.
        WrappingTextLabel noteLabel = new NoteTextArea(this);
        noteLabel.setText("If you do not have enough physical memory, taking a heap snapshot can become very "
            + "slow, since the object index will have to be written to the hard disk. "
            + "On 32-bit systems, address-space restrictions can have the same effect.");
        // The note takes the panel's background so it blends into the panel.
        noteLabel.setBackground(getBackground());
        add(noteLabel, "growx");
        setBorder(SwingUtils.createPaddingBorder());
    }
}
