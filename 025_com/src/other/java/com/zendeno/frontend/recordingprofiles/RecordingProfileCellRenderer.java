/*
 * Renders one profile row as a panel. The panel holds an inner DefaultTableCellRenderer, which
 * shows the icon and name and works out the selection colours, plus a rename button that is
 * visible only on the selected row. The panel copies the inner renderer's colours, and the button
 * calls renameSelected on the owning list.
 */
package com.zendeno.frontend.recordingprofiles;

import com.welneria.framework.gui.TableCellRendererPanel;
import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.swing.JideButton;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class RecordingProfileCellRenderer extends TableCellRendererPanel {
    public static final int ICON_TEXT_GAP = 8;

    public static final int ROW_ICON_SIZE = 24;

    /**
     * The file name is built from the row icon size, giving "recording_profile_24.png".
     */
    private static final Icon recordingIcon = DialogUtil.loadIcon("recording_profile_" + ROW_ICON_SIZE + ".png");


    private DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();

    private JideButton renameButton;


    public RecordingProfileCellRenderer(final RecordingProfileList profileList) {
        cellRenderer.setIcon(recordingIcon);
        cellRenderer.setIconTextGap(ICON_TEXT_GAP);

        renameButton = new JideButton(CommonIcons.editIcon);
        renameButton.setButtonStyle(2);
        renameButton.setToolTipText(FrontendMessages.getMessage("rename.recording.profile.description"));
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                profileList.renameSelected();
            }
        });

        // Two-pixel insets, with an unrelated gap between the name label and the button.
        setLayout(new MigLayout("insets 2", "[]unrel[]"));
        add(cellRenderer);
        add(renameButton);
    }


    public void updateUI() {
        super.updateUI();

        // The null check covers updateUI calls made before cellRenderer is assigned.
        if (cellRenderer != null) {
            // The inner renderer's border is moved onto the panel so that it surrounds both the
            // label and the button, not only the label.
            if (cellRenderer.getBorder() != null) {
                setBorder(cellRenderer.getBorder());
                cellRenderer.setBorder(null);
            }
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        ProfileFilter path = (ProfileFilter)value;

        if (value != null) {
            // The inner renderer is called with hasFocus false so the label draws no focus border
            // of its own. The real focus flag goes to the panel's super call instead.
            cellRenderer.getTableCellRendererComponent(table, path.getName(), isSelected, false, row, column);

            cellRenderer.setText(path.getName());

            cellRenderer.invalidate();

            // The selection colours worked out by the inner renderer are copied to the panel and
            // the button so the whole row matches.
            setBackground(cellRenderer.getBackground());
            setForeground(cellRenderer.getForeground());

            renameButton.setBackground(cellRenderer.getBackground());
            renameButton.setVisible(isSelected);

            // A fresh layout is needed because the button's visibility may have changed since the
            // last row was drawn.
            invalidate();
            validate();
        }

        // A null value skips all the updates above, so the components keep their state from the
        // previous row.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
