package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import com.jidesoft.grid.HierarchicalTable;

/**
 * A button with a specially handled preferred size (the height).
 *
 */
public class SquareButton extends JButton
{
  /**
   * Make a button a square button by manipulating its preferred height to
   * be a recommended height.
   */
  public static void makeSquare(final JButton button)
  {
    // Starts from the shared button size; a table ancestor may later replace it with the row
    // height.
    int preferred = FileDialogs.BUTTON_SIZE.height;

    button.setPreferredSize(new Dimension(preferred, preferred));
    // The table ancestor is only known once the button is added to a hierarchy, so the size is
    // adjusted then rather than here.
    button.addAncestorListener(new AncestorListener()
    {
      @Override
      public void ancestorAdded(AncestorEvent event)
      {
        JTable table = (JTable) SwingUtilities.getAncestorOfClass(JTable.class, button);
        
        // Hierarchical edit tables keep the standard button size.
        if (table == null || table instanceof HierarchicalTable)
        {
          /*
           * Not inside a table, or inside a hierarchical table view. Leave as is.
           */
          return;
        }
        else
        {
          /*
           * Resize to the row height.
           */
          int rowHeight = table.getRowHeight();
          // A square of the row height keeps the button from stretching a table row.
          button.setPreferredSize(new Dimension(rowHeight, rowHeight));
        }
      }
      
      @Override
      public void ancestorMoved(AncestorEvent arg0)
      {
      }
      
      @Override
      public void ancestorRemoved(AncestorEvent arg0)
      {
      }
    });
  }
  
  /**
   * Create a square button with {@link #makeSquare}, using the {@link CommonIcons#ellipsisIcon}.
   */
  public SquareButton()
  {
    super(CommonIcons.ellipsisIcon);
    makeSquare(this);
  }

  /* (non-Javadoc)
   * @see javax.swing.JComponent#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize()
  {
    // Just take the preferred height and use that as the width
    Dimension preferred = super.getPreferredSize();
    // Width follows height, so the preferred, minimum and maximum sizes are all square and the
    // layout cannot stretch it.
    preferred.width = preferred.height;
    return preferred;
  }
  
  /* (non-Javadoc)
   * @see java.awt.Component#getMinimumSize()
   */
  @Override
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }
  
  /* (non-Javadoc)
   * @see java.awt.Component#getMaximumSize()
   */
  @Override
  public Dimension getMaximumSize()
  {
    return getPreferredSize();
  }
}
