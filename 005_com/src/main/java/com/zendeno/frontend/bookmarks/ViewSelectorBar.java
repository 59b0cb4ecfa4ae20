/*
 * Single-row list of Swing Actions, each drawn as a centred name and icon, where picking an entry
 * runs that action. Subclasses supply the actions through getActions() and call build(), which
 * creates the list and lays it out. refreshActions() rebuilds the model from getActions() and
 * picks the selection, with pendingAction remembering a previous selection that vanished so a
 * later refresh can restore it.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.RolloverList;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TypedList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class ViewSelectorBar<A extends Action> extends JPanel {
  public static final String BUTTON_TEXT_PROPERTY = "buttonText";
  public static final int CELL_INSET = 4;
  public static final String LIST_NAME = "viewSelectorBarList";
  private RolloverList list;
  private boolean updatingSelection;
  private A selectedAction;
  private boolean restoring;
  private A pendingAction;

  protected ViewSelectorBar() {
  }

  protected abstract List<A> getActions();

  protected void build() {
    createList();
    layoutComponents();
  }

  /**
   * Moves the list selection without running the action, because the listener ignores changes
   * while updatingSelection is set. selectedAction keeps the selection from before the call and
   * only takes the new one when there was none.
   */
  public void selectAction(A action) {
    updatingSelection = true;
    try {
      selectedAction = getSelectedAction();
      list.setSelectedValue(action, true);
      if (selectedAction == null) {
        selectedAction = getSelectedAction();
      }
    } finally {
      updatingSelection = false;
    }
  }

  /**
   * Calls selectAction on the remembered action, then puts the field back because selectAction may
   * overwrite it; restoring stops a nested call from repeating this.
   */
  public void reselectCurrent() {
    if (selectedAction != null && !restoring) {
      restoring = true;
      try {
        Action action = selectedAction;
        selectAction(selectedAction);
        selectedAction = (A) action;
      } finally {
        restoring = false;
      }
    }
  }

  protected void createList() {
    list = new RolloverList() {
      @Override
      protected void adjustRowBounds(Rectangle rowBounds) {
        rowBounds.width -= CELL_INSET;
        rowBounds.height -= CELL_INSET / 2;
        rowBounds.y++;
      }
    };
    // Filled before the selection listener is added, so the first entry selected here does not run
    // its action.
    refreshActions();
    list.addListSelectionListener(e -> {
      if (!updatingSelection && !e.getValueIsAdjusting()) {
        Action action = getSelectedAction();
        if (action != null) {
          action.actionPerformed(new ActionEvent(list, 0, null));
        }
      }
    });
    // HORIZONTAL_WRAP lays entries out left to right, and a visible row count of one sizes the
    // list to a single row.
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    setCompact(false);
    list.setVisibleRowCount(1);
    list.setExpandedTip(false);
    list.setName(getListName());
    list.setBackground(SwingUtils.getControlBackgroundColor());
  }

  protected String getListName() {
    return LIST_NAME;
  }

  protected RolloverList getList() {
    return list;
  }

  /**
   * The selection is read from the old model. Priority: a pending action that has reappeared, then
   * the old selection if still present, else the first entry while the old selection is saved as
   * pending, else onEmpty(). These changes are not guarded by updatingSelection, so the listener
   * can run the newly selected action.
   */
  protected void refreshActions() {
    Action selected = getSelectedAction();

    DefaultListModel model = new DefaultListModel();
    List<A> actions = getActions();
    for (Action action : actions) {
      model.addElement(action);
    }
    list.replaceModel(model);

    if (actions.contains(pendingAction)) {
      list.setSelectedValue(pendingAction, true);
      pendingAction = null;
    } else if (actions.contains(selected)) {
      list.setSelectedValue(selected, true);
    } else if (!actions.isEmpty()) {
      pendingAction = (A) selected;
      list.setSelectedIndex(0);
    } else {
      onEmpty();
    }
    list.repaint();
  }

  protected void onEmpty() {
  }

  public void setCompact(boolean compact) {
    TypedList.applyRawRenderer(list, compact ? new CompactActionCellRenderer() : new ActionCellRenderer());
  }

  protected void layoutComponents() {
    setName("viewSelectorBar");
    setBackground(SwingUtils.getControlBackgroundColor());
    setLayout(new MigLayout("insets 0", "[grow]", "[]"));
    add(new ScrollPane(list, 21, 30) {
      @Override
      public Dimension getMinimumSize() {
        // Minimum height equals preferred height so the MigLayout row never squeezes the list
        // below its one row.
        Dimension minSize = super.getMinimumSize();
        minSize.height = getPreferredSize().height;
        return minSize;
      }
    }, "grow");
  }

  public A getSelectedAction() {
    return (A) list.getSelectedValue();
  }

  private static class ActionCellRenderer extends DefaultListCellRenderer {
    protected static final int PADDING = 10;
    private static final Border DEFAULT_BORDER = createBorder(PADDING);

    protected static Border createBorder(int padding) {
      return BorderFactory.createEmptyBorder(padding, PADDING, padding, PADDING + CELL_INSET);
    }

    private ActionCellRenderer() {
      setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
      Action action = (Action) value;
      // Renders the action's NAME with isSelected and cellHasFocus forced false, so cells never
      // take the list's selection colours; the background is reset to the control colour.
      super.getListCellRendererComponent(list, action.getValue(Action.NAME), index, false, false);
      setIcon((Icon) action.getValue(Action.SMALL_ICON));
      setBackground(SwingUtils.getControlBackgroundColor());
      setBorder(getCellBorder());
      return this;
    }

    protected Border getCellBorder() {
      return DEFAULT_BORDER;
    }
  }

  private static class CompactActionCellRenderer extends ActionCellRenderer {
    private static final Border COMPACT_BORDER = createBorder(5);

    @Override
    protected Border getCellBorder() {
      return COMPACT_BORDER;
    }
  }
}
