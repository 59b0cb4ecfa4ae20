/*
 * Shows a subclass's actions as one horizontal row of selectable cells and runs an action when the
 * user selects its cell. Subclasses supply the actions through getActions and must call build,
 * which fills the list and then wraps it in a horizontally scrolling pane. User selections reach
 * the list's selection listener, which invokes the selected action. setSelectedAction selects a
 * cell from code with the updating flag raised, so no action runs. Selected and hovered cells are
 * painted as rounded boxes by the list's navigation helper, while the cell renderer never draws a
 * selection state.
 */
package com.zendeno.frontend.views.toolbar;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ListUtils;
import com.welneria.framework.gui.PlainScrollPane;
import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.NavigationComponentHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class ViewSelectorBar<A extends Action> extends JPanel
{
  public static final String BUTTON_TEXT = "buttonText";

  /**
   * Pixels cut from the right of each row's bounds before the rounded selection and rollover boxes
   * are painted, leaving a gap between neighbouring cells.
   */
  public static final int ROW_INSET = 4;

  private NavigationList list;
  /**
   * Raised only while setSelectedAction runs, so the selection listener skips invoking the action
   * for selections made from code.
   */
  private boolean updating;
  /**
   * The action selected before the last setSelectedAction call, or the newly selected one if
   * nothing was selected before.
   */
  private A current;
  private boolean switching;

  protected ViewSelectorBar() {}

  protected abstract List<A> getActions();

  /**
   * createList must run first, since layoutBar puts the list into the scroll pane.
   */
  protected void build()
  {
    createList();
    layoutBar();
  }

  public void setSelectedAction(A action)
  { 
    updating = true;

    try
    {
      current = this.getSelectedAction();
      list.setSelectedValue(action, true);

      if (current == null)
      {
        current = this.getSelectedAction();
      }
    }
    finally
    {
      updating = false;
    }
  }

  public void refreshSelection()
  {
    if (current != null && !switching)
    {
      switching = true;

      try
      {
        // keep the previously remembered action across the reselection
        Action saved = current;
 
        setSelectedAction(current);
        current = (A)saved;
      }
      finally
      {
        switching = false;
      }
    }
  }

  protected void createList()
  {
    DefaultListModel model = new DefaultListModel();

    for (Action action : getActions())
    {
      model.addElement(action);
    }

    list = new NavigationList(model)
    {
      // enlarge the repainted area so the rounded row backgrounds are fully redrawn
      @Override
      public void repaint(long tm, int x, int y, int width, int height)
      {
        // For example a request for (10, 5, 30, 20) becomes (9, 4, 32, 22).
        super.repaint(tm, x - 1, y - 1, width + 2, height + 2);
      }

      @Override
      protected NavigationComponentHelper createNavigationHelper()
      {
        return new NavigationListHelper(this)
        {
          @Override
          public Rectangle getRowBounds(int row)
          {
            Rectangle rowBounds = super.getRowBounds(row);

            // A 100 pixel wide row yields a 96 pixel wide box.
            rowBounds.width -= ROW_INSET;

            return rowBounds;
          }

          @Override
          protected void paintSelectedRow(Graphics g, JComponent component, int row)
          {
            SwingLafUtils.paintRoundedBox(g, false, getRowBounds(row));
          }

          @Override
          protected void paintRolloverRow(Graphics g, JComponent component, int row)
          {
            SwingLafUtils.paintRoundedBox(g, true, getRowBounds(row));
          }
        };
      }
    };

    list.addListSelectionListener(e ->
    {
      if (!updating && !e.getValueIsAdjusting())
      {
        // The event carries the list as source, id 0 and no command string.
        getSelectedAction().actionPerformed(new ActionEvent(list, 0, null));
      }
    });

    // With one visible row, horizontal wrapping lays the actions out side by side in a single row.
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    ListUtils.setCellRenderer(list, new ViewSelectorRenderer());
    list.setVisibleRowCount(1);
    list.setExpandedTip(false);
    list.setName("viewSelectorBarList");
  }

  protected void layoutBar()
  {
    setName("viewSelectorBar");
    setBackground(SwingLafUtils.getPanelBackground());
    setLayout(new MigLayout("insets 0", "[grow]", "[]"));

    add(new PlainScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
    {
      @Override
      public Dimension getMinimumSize()
      {
        Dimension size = super.getMinimumSize();

        // Pinning the minimum height to the preferred height keeps the grow constraint from
        // squeezing the row vertically; only the width can shrink, and the horizontal scrollbar
        // then takes over.
        size.height = getPreferredSize().height;

        return size;
      }
    }, "grow");
  }

  public A getSelectedAction()
  {
    return (A)list.getSelectedValue();
  }

  private static class ViewSelectorRenderer extends CellRenderer
  {
    public static final Border CELL_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 14);

    private ViewSelectorRenderer()
    {
      this.setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      Action action = (Action)value;

      // The action's name is rendered as the text, and selection and focus are passed as false so
      // the base renderer draws no highlight over the rounded boxes.
      super.getListCellRendererComponent(list, action.getValue(AbstractAction.NAME), index, false, false);

      this.setIcon((Icon)action.getValue(AbstractAction.SMALL_ICON));
      // Icon and border are set on every call because this one renderer instance draws all cells.
      this.setBorder(CELL_BORDER);

      return this;
    }
  }
}
