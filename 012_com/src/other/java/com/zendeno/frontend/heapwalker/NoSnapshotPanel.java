/*
 * Message panel shown when no heap snapshot exists. The base class builds a prompt around a
 * button, and layoutPanel adds a bold note with a memory warning in the center area.
 */
package com.zendeno.frontend.heapwalker;

import com.app.ui.LayoutConstants;
import com.app.ui.MessageLabel;
import com.zendeno.frontend.ViewContext;
import com.zendeno.frontend.tables.LabeledButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class NoSnapshotPanel extends LabeledButtonPanel<ViewContext> {
    public NoSnapshotPanel(HeapWalkerView controller, LayoutConstants layoutConstants) {
        super(controller, layoutConstants,
              "No snapshot has been taken. Press",
              "to take a new snapshot of the heap");
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();

        JPanel notePanel = new JPanel(new GridBagLayout());
        notePanel.setBackground(getBackground());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // One GridBagConstraints is reused for every cell. GridBagLayout keeps its own copy of the
        // constraints, insets included, on each add, so later changes do not affect cells already
        // added.
        gbc.insets = new Insets(30, 15, 5, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JLabel noteLabel = new JLabel("Note:");
        noteLabel.setFont(noteLabel.getFont().deriveFont(Font.BOLD));
        notePanel.add(noteLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;

        // Returning the preferred size as the minimum keeps GridBagLayout from shrinking the text
        // below 250 by 400 when space is short.
        MessageLabel noteText = new MessageLabel() {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        noteText.setText("If you do not have enough physical memory, you may experience hangs " +
                         "or crashes while taking a heap snapshot. In that case, please try to reduce the " +
                         "maximum heap size as much as possible by adjusting the -Xmx VM parameter.");
        noteText.setBackground(getBackground());

        noteText.setPreferredSize(new Dimension(250, 400));
        gbc.insets.left = 0;
        gbc.insets.right = 15;
        notePanel.add(noteText, gbc);

        // An empty filler in row 1 of column 1 takes all spare height through weighty 1 and fill
        // BOTH, pushing the note row to the top.
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(getBackground());
        notePanel.add(dummyPanel, gbc);

        add(notePanel, BorderLayout.CENTER);
    }
}
