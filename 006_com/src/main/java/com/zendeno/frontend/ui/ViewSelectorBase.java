package com.zendeno.frontend.ui;

import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Color;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Base for a one-row bar of Actions shown in a navigation list inside a scroll pane. Subclasses
 * supply the Actions through getItems and must call initBar, which builds the list before
 * buildLayout wraps it in the scroll pane. Picking an item with the mouse runs its Action through
 * ViewSelectionListener, while selectAction moves the selection without running anything.
 */
public abstract class ViewSelectorBase extends JPanel {

  public static final String BUTTON_TEXT_KEY = "buttonText";

  public static final int MARGIN = 4;

  NavigationList list;
  /**
   * True only while selectAction is changing the selection, telling ViewSelectionListener not to
   * run the Action.
   */
  boolean selecting;

  protected ViewSelectorBase() {}

  protected abstract List getItems();

  protected abstract boolean isCompact();

  protected void initBar() {
    buildList();
    buildLayout();
  }

  public void selectAction(Action action) {
    selecting = true;
    // The finally block resets the flag even if setSelectedValue throws, otherwise every later
    // user selection would be ignored.
    try {
      list.setSelectedValue(action, true);
    } finally {
      selecting = false;
    }
  }

  protected void buildList() {
    DefaultListModel model = new DefaultListModel();
    // Unchecked cast: each item must be an Action, since the renderer and the selection listener
    // both cast elements to Action.
    for (Action item : (List<Action>) getItems()) {
      model.addElement(item);
    }
    list = new ViewSelectorList(this, model);
    list.addListSelectionListener(new ViewSelectionListener(this));
    // HORIZONTAL_WRAP with one visible row places the items side by side in a single row.
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    list.setCellRenderer(new ActionCellRenderer());
    list.setVisibleRowCount(1);
    list.setExpandedTip(false);
    list.setName("viewSelectorBarList");
  }

  protected void buildLayout() {
    setName("viewSelectorBar");
    setBackground(Color.white);
    setLayout(new MigLayout("insets 0", "[grow]", "[]"));
    SimpleScrollPane scrollPane = new ViewSelectorScrollPane(this, list);
    scrollPane.setBackground(Color.white);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // Vertical scrolling is off; a horizontal scroll bar appears only when the items do not fit.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    add(scrollPane, "grow");
  }

}
