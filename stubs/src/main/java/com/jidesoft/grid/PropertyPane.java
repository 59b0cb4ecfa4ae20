// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.swing.JideSplitPane;
import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * A {@link PropertyTable} in a scroll pane with a description area below it that shows the
 * name and description of the selected property.
 */
public class PropertyPane extends JPanel {
    private final PropertyTable propertyTable;
    protected JLabel _descriptionPanel;

    public PropertyPane(PropertyTable table) {
        this(table, JideSplitPane.VERTICAL_SPLIT);
    }

    public PropertyPane(PropertyTable table, int orientation) {
        super(new BorderLayout());
        this.propertyTable = table;
        _descriptionPanel = new JLabel();
        _descriptionPanel.setVerticalAlignment(SwingConstants.TOP);
        _descriptionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JideSplitPane split = new JideSplitPane(orientation);
        split.add(createPropertyTablePanel(table));
        split.add(_descriptionPanel);
        add(split, BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(e -> {
            Row r = table.getRowAt(table.getSelectedRow());
            if (r instanceof Property) {
                Property p = (Property) r;
                updateDescription(p.getDisplayName(), p.getDescription());
            } else {
                updateDescription("", "");
            }
        });
    }

    public PropertyTable getPropertyTable() {
        return propertyTable;
    }

    protected Component createPropertyTablePanel(PropertyTable table) {
        return new JScrollPane(table);
    }

    protected void updateDescription(String title, String description) {
        String t = title == null ? "" : title;
        String d = description == null ? "" : description;
        _descriptionPanel.setText(t.isEmpty() && d.isEmpty() ? "" : "<html><b>" + t + "</b><br>" + d + "</html>");
    }
}
