/*
 * Shows the share of the heap dump's total size that the displayed objects retain, and writes the
 * same line into an HTML report. buildComponents adds a title, a bold number and a percent sign.
 * stateChanged recomputes the number from the tree root whenever the owner signals a change.
 * writeReport copies the label text, so the report holds the value from the last change.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.treemap.FooterPanel;
import com.welneria.framework.gui.treemap.footer.FooterContext;
import com.zendeno.core.model.HeapItemDump;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeNode;

/**
 * A footer that shows the relative part on the complete heap.
 */
public class HeapPercentFooter extends FooterPanel  {
  private JLabel percentLabel;
  
  private static final String HEAP_PERCENT_TITLE = "The total displayed percentage of the heap is";
  
  /**
   * Constructor.
   * @param owner the owning context
   */
  public HeapPercentFooter(FooterContext owner) {
    super(owner, "levels");
  }
  
  /* (non-Javadoc)
   * @see com.welneria.framework.gui.treemap.FooterPanel#getLayoutConstraints()
   */
  @Override
  protected String getLayoutConstraints() {
    return "push[][][]";
  }
  
  /* (non-Javadoc)
   * @see com.welneria.framework.gui.treemap.FooterPanel#buildComponents()
   */
  @Override
  protected void buildComponents() {
    add(new JLabel(HEAP_PERCENT_TITLE));
    // Shows 0 until the first stateChanged call replaces it.
    percentLabel = new JLabel("0");
    percentLabel.setFont(percentLabel.getFont().deriveFont(Font.BOLD));
    add(percentLabel);
    add(new JLabel("%"));
    }
    
    /* (non-Javadoc)
     * @see com.welneria.framework.gui.treemap.FooterPanel#stateChanged(javax.swing.event.ChangeEvent)
     */
    @Override
    public void stateChanged(ChangeEvent e) {
      super.stateChanged(e);
      ObjectTreeNode root = (ObjectTreeNode) getOwner().getTree().getRoot();
      // Clamped to at least 1 so the division below never divides by zero; ObjectTreeModel returns
      // 0 until heap information has been set.
      long totalSize = Math.max(1L, root.getModel().getTotalSize());
      long ownSize = 0;
      HeapItemDump instance = root.getObject();
      // A null object marks the synthetic root, whose share is the sum of its direct children's
      // retained sizes; e.g. children retaining 200 and 50 of a 1000 total show 25.0.
      if (instance == null) {
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
          TreeNode node = root.getChildAt(i);
          if (node instanceof ObjectTreeNode)
            ownSize += ((ObjectTreeNode) node).getObject().getRetainedOffset();
        }
      }
      else
        ownSize = instance.getRetainedOffset();
      percentLabel.setText(PercentColumnModel.percentFormat.format((100d * ownSize)/totalSize));
    }
    
    /* (non-Javadoc)
     * @see com.welneria.framework.gui.treemap.FooterPanel#writeReport(java.io.PrintWriter, java.io.File)
     */
    @Override
    public void writeReport(PrintWriter out, File images) {
      super.writeReport(out, images);
      out.println("<p>");
      out.print(HEAP_PERCENT_TITLE);
      out.print(' ');
      out.print(percentLabel.getText());
      out.print('%');
      out.println("</p>");
    }
}
