/*
 * Shows one or more allocation spots, each as the chain of node names from the spot up its tree,
 * both in a Swing detail panel and as HTML. The constructor wraps every node in an AllocationSpot
 * whose names are fixed at that point. addDetails creates the list and scroll pane, so it must run
 * before the chooser or the scroll sizing is used, because both read them. With several spots, a
 * combo box swaps the list contents to the chosen spot and recomputes the scroll pane's size.
 */
package com.zendeno.frontend.panel;

import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.heap.AggregationSettings;
import com.zendeno.frontend.ui.memory.allocation.AllocationNode;
import com.zendeno.frontend.detail.tree.NodeStats;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeNode;

public class AllocationSpots extends AggregationLevel {

    /**
     * Holds one entry per node passed to the constructor, in the same order. The chooser shows the
     * entries by their labels.
     */
    private List<AllocationSpot> allocations;
    private boolean cumulated;

    /**
     * These three components are created in addDetails and are null until then.
     */
    private JList spotList;
    private JComboBox spotChooser;
    private JScrollPane scrollPane;

    public AllocationSpots(AggregationSettings aggregationSettings,
                    AllocationNode[] spots, boolean cumulated) {
        super(aggregationSettings);

        this.allocations = new ArrayList<>();
        this.cumulated = cumulated;

        // Labels are numbered from 1, so the third node becomes "Allocation 3 " with the trailing
        // space kept in the label.
        for (int i = 0; i < spots.length; i++)
            allocations.add(new AllocationSpot("Allocation " + (i + 1) + " ",
                                                    spots[i]));
    }

    protected String getValueText() {
        String title = allocations.size() == 1 ? "Allocation spot"
                                               : "Multiple allocation spots";
        if (cumulated)
            title += ", cumulated";
        return title;
    }

    protected void addDetails(JPanel panel, GridBagConstraints gc) {
        super.addDetails(panel, gc);

        // The list always starts with the first spot's names, which matches the chooser's initial
        // entry when there is a chooser.
        String[] pathNames = AllocationSpot.getPathNames(allocations.get(0));
        spotList = new JList<>(pathNames);
        spotList.setCellRenderer(new SpotRenderer());
        spotList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(spotList);
        updateScrollSize();

        gc.gridx = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        // A single spot gets a fixed heading in column 0. Several spots get the combo box in that
        // cell instead.
        if (allocations.size() == 1)
            panel.add(new JLabel("Allocated at:"), gc);
        else {
            createChooser(panel);
            panel.add(spotChooser, gc);
        }

        gc.gridx = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(scrollPane, gc);
    }

    protected void writeDetailsHtml(PrintWriter out, File indexFile) {
        super.writeDetailsHtml(out, indexFile);

        // In the table, spots are numbered from 1 in list order, so the second entry is written as
        // "Spot 2:".
        if (allocations.size() == 1) {
            out.print("Allocated at:<br/>\n");
            writeSpot(out, allocations.get(0));
        } else {
            out.print("<table border=\"0\">\n");
            int spotIdx = 0;
            for (AllocationSpot spot : allocations) {
                out.print("<tr><td valign=\"top\">Spot ");
                out.print(++spotIdx);
                out.print(":</td><td>");
                writeSpot(out, spot);
                out.print("</td></tr>\n");
            }
            out.print("</table>\n");
        }
    }

    private void writeSpot(PrintWriter out, AllocationSpot spot) {
        String[] pathNames = AllocationSpot.getPathNames(spot);
        for (String pathName : pathNames) {
            out.print(HtmlUtils.escapeHtml(pathName));
            out.print("<br />\n");
        }
    }

    private void createChooser(final JPanel panel) {
        spotChooser = new JComboBox(allocations.toArray());
        spotChooser.setBackground(panel.getBackground());
        spotChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listener reaches the enclosing fields through the static accessors. It
                // clears the selection and scrolls to the top before setting the new names. It
                // then recomputes the scroll size and revalidates the panel, so the layout picks
                // up the new preferred size.
                AllocationSpot spot = (AllocationSpot) getChooser(AllocationSpots.this)
                    .getSelectedItem();
                String[] pathNames = AllocationSpot.getPathNames(spot);
                getSpotList(AllocationSpots.this).clearSelection();
                getSpotList(AllocationSpots.this).scrollRectToVisible
                    (new Rectangle(0, 0, 10, 10));
                getSpotList(AllocationSpots.this).setListData(pathNames);
                refreshSize(AllocationSpots.this);
                panel.revalidate();
            }
        });
    }

    private void updateScrollSize() {
        // Row height comes from the list's vertical unit increment. When that increment is 0, the
        // height of a label holding a single space plus 2 is used instead.
        int unitIncrement = spotList.getScrollableUnitIncrement
            (new Rectangle(0, 0), SwingConstants.VERTICAL, 1);
        if (unitIncrement == 0)
            unitIncrement = new JLabel(" ").getPreferredSize().height + 2;

        // A single spot shows up to 3 rows, or fewer if its path is shorter. With several spots
        // the height is always 3 rows, so it stays the same across choices. For example, an
        // increment of 16 with 3 rows gives a preferred height of 3 * 16 + 4 = 52, and the width
        // is the list's preferred width plus 20.
        int rowCount = allocations.size() == 1
                        ? Math.min(spotList.getModel().getSize(), 3) : 3;

        scrollPane.setPreferredSize(new Dimension
            (spotList.getPreferredSize().width + 20,
             rowCount * unitIncrement + 4));

        scrollPane.setHorizontalScrollBarPolicy
            (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * These are package-level accessors used by the anonymous listener in createChooser.
     */
    static JComboBox getChooser(AllocationSpots spots) {
        return spots.spotChooser;
    }

    static JList getSpotList(AllocationSpots spots) {
        return spots.spotList;
    }

    static void refreshSize(AllocationSpots spots) {
        spots.updateScrollSize();
    }

    private class AllocationSpot {

        private String label;
        private String[] pathNames;

        private AllocationSpot(String label, AllocationNode spot) {
            this.label = label;

            // Names from the spot itself up the tree, the root left out
            TreeNode[] path = spot.getPath();
            // Take a path root, A, B where B is the spot: the result is B, A. Index 0 reads the
            // last path element, and the loop stops before path index 0, which is the root. A path
            // of length 1 gives an empty array, and every non-root node must be a NodeStats or the
            // cast fails.
            pathNames = new String[path.length - 1];
            for (int i = 0; i < pathNames.length; i++) {
                NodeStats node = (NodeStats) path[path.length - i - 1];
                pathNames[i] = node.getName();
            }
        }

        /**
         * The combo box displays this label for each entry.
         */
        public String toString() {
            return label;
        }

        static String[] getPathNames(AllocationSpot spot) {
            return spot.pathNames;
        }
    }

    private class SpotRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // A cell is painted opaque only while it is selected, so unselected rows show the
            // list's own background through the label.
            setOpaque(isSelected);
            return this;
        }
    }
}
