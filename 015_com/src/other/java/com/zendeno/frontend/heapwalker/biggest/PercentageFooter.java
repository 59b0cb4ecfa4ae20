/*
 * Tree-map footer that shows what share of the model's total size the currently displayed node
 * covers, and repeats that line in HTML export. On every state change it reads the displayed node.
 * For an entry-less node it sums the retained sizes of its DominatorTreeNode children; otherwise
 * it uses the node's own retained size.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.treemap.TreeMapFooter;
import com.welneria.framework.gui.treemap.view.TreeMapView;
import com.zendeno.core.heap.HeapEntry;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeNode;

public class PercentageFooter extends TreeMapFooter {
    private JLabel percentLabel;
    private static final String HEAP_PERCENT_TEXT = "The total displayed percentage of the heap is";

    public PercentageFooter(TreeMapView owner) {
        super(owner, "levels");
    }

    @Override
    protected String getLayoutColumns() {
        return "push[][][]";
    }

    @Override
    protected void addComponents() {
        add(new JLabel(HEAP_PERCENT_TEXT));
        percentLabel = new JLabel("0");
        percentLabel.setFont(percentLabel.getFont().deriveFont(Font.BOLD));
        add(percentLabel);
        add(new JLabel("%"));
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        super.stateChanged(evt);

        // The cast requires the tree map's displayed node to be a DominatorTreeNode.
        DominatorTreeNode selected = (DominatorTreeNode) getTreeMapView().getTreeMap().getDisplayedNode();
        // The total is floored at 1 so the division never fails. For example, children of 300 and
        // 200 against a total of 2000 show 25.0.
        long total = Math.max(1, selected.getModel().getTotalSize());
        long size = 0;
        HeapEntry obj = selected.getEntry();
        if (obj == null) {
            int children = selected.getChildCount();
            for (int i = 0; i < children; i++) {
                TreeNode child = selected.getChildAt(i);
                // Children of other node types add nothing to the sum.
                if (child instanceof DominatorTreeNode) {
                    size += ((DominatorTreeNode) child).getEntry().getRetainedSize();
                }
            }
        } else {
            size = obj.getRetainedSize();
        }
        percentLabel.setText(OutgoingReferenceView.PERCENT_FORMAT.format(100.0 * size / total));
    }

    /**
     * Writes the label text left by the last stateChanged, so the export matches what the footer
     * shows.
     */
    @Override
    public void exportHtml(PrintWriter writer, File imageDir) {
        super.exportHtml(writer, imageDir);
        writer.println("<p>");
        writer.print(HEAP_PERCENT_TEXT);
        writer.print(' ');
        writer.print(percentLabel.getText());
        writer.print('%');
        writer.println("</p>");
    }
}
