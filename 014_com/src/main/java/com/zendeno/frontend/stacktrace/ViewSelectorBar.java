/*
 * Shows a list of actions as one horizontal row of selectable cells in a scroll pane, and runs a
 * cell's action when the user picks it. buildUi must run before the other methods, since
 * selectAction and getSelectedAction use the list it creates. Programmatic selection sets a flag
 * that stops the list listener from running actions. ViewSelectorHelper narrows and paints the
 * selected and rollover cells, while the renderer draws only text, icon and padding.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ListUtils;
import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.NavigationComponentHelper;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class ViewSelectorBar<A extends Action> extends JPanel {

    public static final String buttonTextKey = "buttonText";

    public static final int gap = 4;

    private NavigationList list;

    /**
     * True only inside selectAction, telling the selection listener that the change is
     * programmatic and no action should run.
     */
    private boolean updatingSelection;

    /**
     * Holds the selection that was in the list before the last selectAction call, or the newly
     * selected action if nothing was selected then; refreshSelection re-applies it.
     */
    private A selectedAction;

    private boolean restoring;

    protected ViewSelectorBar() {
    }

    protected abstract List<A> getActions();

    protected abstract boolean isBarVisible();

    protected void buildUi() {
        createList();
        layoutBar();
    }

    @SuppressWarnings("unchecked")
    public void selectAction(A action) {
        updatingSelection = true;
        try {
            selectedAction = getSelectedAction();
            list.setSelectedValue(action, true);
            if (selectedAction == null)
                selectedAction = getSelectedAction();
        } finally {
            updatingSelection = false;
        }
    }

    public void refreshSelection() {
        if (selectedAction != null && !restoring) {
            restoring = true;
            try {
                // re-applies the selection but keeps the remembered action
                A prevValue = selectedAction;
                selectAction(selectedAction);
                selectedAction = prevValue;
            } finally {
                restoring = false;
            }
        }
    }

    protected void createList() {
        DefaultListModel listModel = new DefaultListModel();
        for (A action : getActions()) {
            listModel.addElement(action);
        }
        list = new NavigationList(listModel) {
            @Override
            public void repaint(long time, int x, int y, int width, int height) {
                // widen the repainted area by one pixel on each side
                super.repaint(time, x - 1, y - 1, width + 2, height + 2);
            }

            protected NavigationComponentHelper createNavigationHelper() {
                return new ViewSelectorHelper(this);
            }
        };
        list.addListSelectionListener(e -> {
            // Skips programmatic changes and intermediate adjusting events, so a user's selection
            // runs the newly selected action once the change settles, with an event whose id is 0
            // and whose command is null.
            if (!updatingSelection && !e.getValueIsAdjusting()) {
                ActionEvent ae = new ActionEvent(list, 0, null);
                getSelectedAction().actionPerformed(ae);
            }
        });
        // HORIZONTAL_WRAP with a visible row count of 1 lays all cells out in one row, which the
        // scroll pane scrolls horizontally.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        ListUtils.setCellRenderer(list, new ViewSelectorRenderer());
        list.setVisibleRowCount(1);
        list.setExpandedTip(false);
        list.setName("viewSelectorBarList");
    }

    protected void layoutBar() {
        setName("viewSelectorBar");
        setBackground(Color.WHITE);
        setLayout(new MigLayout("insets 0", "[grow]", "[]"));
        SimpleScrollPane scrollPane = new SimpleScrollPane(list) {
            @Override
            public Dimension getMinimumSize() {
                Dimension minSize = super.getMinimumSize();
                // Minimum height equals preferred height so the layout cannot squeeze the row
                // vertically; with the vertical scrollbar off, the cells would otherwise be cut.
                minSize.height = getPreferredSize().height;
                return minSize;
            }
        };
        scrollPane.setBackground(Color.WHITE);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        add(scrollPane, "grow");
    }

    public A getSelectedAction() {
        return (A) list.getSelectedValue();
    }

    private static class ViewSelectorRenderer extends DefaultListCellRenderer {

        /**
         * The right inset exceeds the others by ViewSelectorBar.gap, which the helper trims from
         * the painted box: for a cell of width w the centered text sits at w/2 - 2, matching the
         * center of the w - 4 box.
         */
        public static final Border cellBorder = BorderFactory.createEmptyBorder(10, 10, 10, 14);

        private ViewSelectorRenderer() {
            setHorizontalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Action action = (Action) value;
            // Passes the action's name as the value and false for selected and focus, so the
            // default selection highlight is never drawn; the helper paints it instead.
            super.getListCellRendererComponent(list, action.getValue(Action.NAME), index, false, false);
            setIcon((Icon) action.getValue(Action.SMALL_ICON));
            setBorder(cellBorder);
            return this;
        }
    }
}
