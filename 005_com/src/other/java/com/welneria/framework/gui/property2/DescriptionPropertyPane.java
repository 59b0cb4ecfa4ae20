/*
 * Property pane split vertically into the property table, in a flat scroll pane without a
 * horizontal scrollbar, and a description panel below that shows the selected property's
 * description as HTML. The constructor lets subclasses lock the divider through isDividerFixed.
 * The description label makes its scroll pane and viewport transparent once placed in one, and
 * each resize of the label scrolls the table's selected row back into view later.
 * commitPendingEdit lets callers end an active edit before reading values.
 */
package com.welneria.framework.gui.property2;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A PropertyPane that shows the description of the selected property in a separate area.
 */
public class DescriptionPropertyPane extends PropertyPane {

    private HtmlLabel descriptionArea;
    private ScrollPane scrollPane;

    public DescriptionPropertyPane(EnhancedPropertyTable propertyTable) {
        super(propertyTable, JideSplitPane.VERTICAL_SPLIT);
        // Called from the constructor, so an override runs before the subclass's fields are set
        // and must not depend on them; the divider loses drag resizing and its resize cursor.
        if (isDividerFixed()) {
            JideSplitPane split_pane = (JideSplitPane) (this._descriptionPanel.getParent());
            split_pane.setDragResizable(false);
            split_pane.getDividerAt(0).setCursor(Cursor.getDefaultCursor());
        }
    }

    protected boolean isDividerFixed() {
        return false;
    }

    public boolean commitPendingEdit() {
        CellEditor editor = getPropertyTable().getCellEditor();
        if (editor != null) {
            // Returns false when the editor rejects its value and stays in editing; true when no
            // edit is active.
            return editor.stopCellEditing();
        }

        return true;
    }

    protected Component createPropertyTablePanel(PropertyTable table) {
        scrollPane = new ScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.applyDefaultStyle();
        scrollPane.setFlat(true);
        scrollPane.setViewportView(table);
        // The viewport takes the table background, so the area below the last row matches the
        // rows.
        scrollPane.getViewport().setBackground(table.getBackground());
        SwingUtils.useTableViewportBackground(scrollPane);
        return scrollPane;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected JComponent createDescriptionArea() {
        descriptionArea = new HtmlLabel().withAlignment(3).build();
        descriptionArea.addHierarchyListener(e -> {
            // Only parent changes matter; when the new parent is a viewport showing this label,
            // the viewport and the scroll pane around it become non-opaque so the panel background
            // shows through.
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                Component component = e.getChangedParent();
                if (component instanceof JViewport) {
                    JViewport viewport = (JViewport) component;
                    Component parentOfViewport = viewport.getView();
                    if (parentOfViewport == descriptionArea) {
                        ((JScrollPane) viewport.getParent()).setOpaque(false);
                        viewport.setOpaque(false);
                    }
                }
            }
        });

        // keep the selected row visible when the description area is resized
        descriptionArea.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Scrolling is handed to SwingUtils.runLater instead of running inside the resize
                // event; with no selected row, getSelectedRow is -1 and nothing scrolls.
                SwingUtils.runLater(() -> {
                    PropertyTable propertyTable = getPropertyTable();
                    int selectedRow = propertyTable.getSelectedRow();
                    if (selectedRow >= 0) {
                        // Column 0 with spacing included gives the full height of the selected
                        // row.
                        Rectangle cellRect = propertyTable.getCellRect(selectedRow, 0, true);
                        propertyTable.scrollRectToVisible(cellRect);
                    }
                });
            }
        });
        return descriptionArea;
    }

    @Override
    protected void updateDescription(String title, String description) {
        // Only the description is converted to HTML before the base handles it; the title is
        // passed unchanged.
        super.updateDescription(title, SwingUtils.asHtml(description));
    }

    protected JPanel createDescriptionPanel(JComponent titleArea, JComponent descriptionArea) {
        // Title row at natural height over a description row that grows; updateUI sets the scroll
        // pane border again so it follows look and feel changes.
        JPanel panel = new JPanel(new MigLayout("insets 5, wrap", "[grow]", "[][grow]")) {
            @Override
            public void updateUI() {
                super.updateUI();
                setBorder(UIManager.getBorder("ScrollPane.border"));
            }
        };
        panel.add(titleArea);
        ScrollPane p = new ScrollPane(descriptionArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        p.applyDefaultStyle();
        p.setFlat(true);
        // Non-opaque so the panel background shows behind the description.
        p.setOpaque(false);
        panel.add(p, "grow");
        return panel;
    }

}
