/*
 * Hint panel shown in the heap view before any snapshot has been taken. The base panel receives
 * the prompt text around the take-snapshot action, and createContent adds a note below it about
 * slow snapshots on machines with little memory. The note is laid out with a grid bag, with a
 * filler cell that takes up the extra space.
 */
package com.zendeno.frontend.heap;

import com.toolkit.swing.components.MultiLineLabel;
import com.toolkit.swing.components.ToolbarAction;
import com.zendeno.frontend.common.ui.panels.AbstractHintPanel;
import com.zendeno.frontend.ProfilingSession;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeapHintPanel extends AbstractHintPanel<ProfilingSession> {

    public HeapHintPanel(DumpContext heapView, ToolbarAction takeAction) {
        super(heapView, takeAction, "No snapshot has been taken. Press", "to take a new snapshot of the heap");
    }

    @Override
    protected void createContent() {
        // The base content is built first; the note panel then goes into the centre region of the
        // border layout.
        super.createContent();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(getBackground());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The top inset of 30 pushes the note down from the prompt above; the row and column of
        // this cell are set just above.
        gbc.insets = new Insets(30, 15, 5, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JLabel title = new JLabel("Note:");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        panel.add(title, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // The minimum size is the preferred size, so the grid bag layout cannot squeeze the
        // wrapped text below 250 by 400.
        MultiLineLabel text = new MultiLineLabel() {

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        text.setText("If you do not have enough physical memory, taking a heap snapshot can become very slow, " +
            "since the object index will have to be written to the hard disk. On 32-bit systems, " +
            "address-space restrictions can have the same effect.");
        text.setBackground(getBackground());
        text.setPreferredSize(new Dimension(250, 400));
        // Changing the shared insets after the title was added does not affect the title, because
        // GridBagLayout keeps a clone of the constraints, insets included, for each component.
        gbc.insets.left = 0;
        gbc.insets.right = 15;
        panel.add(text, gbc);

        // The filler goes in row 1 under the text. It takes the column, weights and insets left
        // over from the text cell, and fill BOTH makes it take the spare space so the note stays
        // at the top.
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel p = new JPanel();
        p.setBackground(getBackground());
        panel.add(p, gbc);

        add(panel, BorderLayout.CENTER);

    }

}
