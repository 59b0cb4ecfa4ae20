/*
 * Footer for the dominator treemap that shows what percentage of the model's total size the
 * selected node covers, and repeats that figure in HTML export.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.treemap.FooterBase;
import com.welneria.framework.gui.treemap.view.ViewContainer;
import com.zendeno.core.calltree.BaseTreeModel;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeNode;

public class PercentageFooter extends FooterBase {

    private JLabel percentLabel;
    private static final String HEAP_PERCENT_TEXT = "The total displayed percentage of the heap is";

    public PercentageFooter(ViewContainer view) {
        super(view, "levels");
    }

    @Override
    protected String getLayoutConstraints() {
        return "push[][][]";
    }

    @Override
    protected void initialize() {
        add(new JLabel(HEAP_PERCENT_TEXT));
        percentLabel = new JLabel("0");
        percentLabel.setFont(percentLabel.getFont().deriveFont(Font.BOLD));
        add(percentLabel);
        add(new JLabel("%"));
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        super.stateChanged(evt);

        DominatorTreeNode node = (DominatorTreeNode) getView().getTree().getSelectedNode();

        // The total is at least 1, so an empty model divides by 1 rather than 0.
        long total = Math.max(1L, node.getModel().getTotalSize());
        long percent = 0;

        BaseTreeModel object = node.getObject();
        // A node without an object sums the sizes of its DominatorTreeNode children. Children of
        // 300 and 200 bytes with a total of 1000 show 50.0.
        if (object == null) {
            int size = node.getChildCount();
            for (int i = 0; i < size; i++) {
                TreeNode childAt = node.getChildAt(i);
                if (childAt instanceof DominatorTreeNode)
                    percent += ((DominatorTreeNode) childAt).getObject().getSize();
            }
        } else
            percent = object.getSize();
        percentLabel.setText(OutgoingReferenceView.PERCENT_FORMAT.format(100.0 * percent / total));
    }

    @Override
    public void exportHtml(PrintWriter out, File destDir) {
        super.exportHtml(out, destDir);
        out.println("<p>");
        out.print(HEAP_PERCENT_TEXT);
        out.print(' ');
        // Export writes the label's current text, which reflects the last selection change.
        out.print(percentLabel.getText());
        out.print('%');
        out.println("</p>");
    }

}
