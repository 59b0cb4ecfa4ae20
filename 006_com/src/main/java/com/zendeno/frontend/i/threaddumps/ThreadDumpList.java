/*
 * List of received thread dumps, shown under the thread and stack panes, with the newest batch
 * inserted at the top. Its lead selection drives ThreadDumpTab.showDump, and its selection model
 * refuses to remove the last selected dump. A copy-dump action sits in the popup menu, under a key
 * binding and as a toolbar button in the tab. The list has no add section, sort section or toolbar
 * of its own.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.listedit.actions.RemoveAction;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.ThreadStack;
import com.zendeno.frontend.views.threaddumps.actions.CopyThreadDumpAction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

public class ThreadDumpList extends JListView {

  /**
   * A fixed 10 by 10 preferred size keeps the list's contents from dictating its size; the tab's
   * grow constraint sizes it instead.
   */
  private static final Dimension PREFERRED_SIZE = new Dimension(10, 10);

  ThreadDumpTab owner;
  /**
   * Holds a CopyThreadDumpAction, used for the popup menu, the key binding and, through
   * getClearButton, a toolbar button in the tab.
   */
  private CopyThreadDumpAction clearButton;

  public ThreadDumpList(ThreadDumpTab owner) {
    super(owner);
    this.owner = owner;

    JComponent comp = createView();
    comp.setName("threadDumps");
  }

  /**
   * Copies the whole shown dump, not just the selected thread, through the tab.
   */
  public void copySelectedDump() {
    owner.copyDump(false);
  }

  public void setDumps(List dumps, boolean selectFirste) {
    // The lead index is read before inserting, while it still refers to the old positions.
    int index = getLeadIndex();
    // new dumps go to the top, so a previous selection moves down by their count
    for (ThreadStack o : (List<ThreadStack>)dumps) {
      // Each dump is inserted at index 0, so a batch ends up in reverse order, with the last dump
      // of the response on top.
      insertItem(o, 0);
    }
    // The flag is the tab's dumpRequested, which requestDump sets from its repeated argument.
    if (selectFirste) {
      setIndexSelected(0, true);
    } else {
      if (index >= 0) {
        // Example: a lead at index 2 and three new dumps give index 5, the same dump as before.
        setIndexSelected(index + dumps.size(), true);
      } else {
        setIndexSelected(0, true);
      }
    }
  }

  /**
   * Returns the selected dumps, not threads, in the order getSelectedIndices reports them; the
   * tab's export uses this list.
   */
  public List getSelectedThreads() {
    List returnList = new ArrayList();
    List item = getItemsView();
    int[] selectedIndices = getSelectedIndices();
    for (int i : selectedIndices) {
      returnList.add(item.get(i));
    }
    return returnList;
  }

  protected void initActions() {
    super.initActions();
    clearButton = new CopyThreadDumpAction(this);
  }

  protected void initScrollPane() {
    super.initScrollPane();
    // Replaces the default selection model with one that keeps at least one dump selected.
    setSelectionModel(new ThreadDumpSelectionModel(this));
  }

  protected void buildMenuItems(MenuBuilder menuBuilder) {
    super.buildMenuItems(menuBuilder);
    menuBuilder.addAction(clearButton, MenuBuilder.PRIORITY_NORMAL);
  }

  protected void registerActions() {
    super.registerActions();
    KeyBindings2.bindAccelerator(0, createView(), clearButton);
  }

  protected void updateState() {
    super.updateState();
    // Copying is enabled only while at least one dump is selected.
    clearButton.setEnabled(getSelectedIndices().length > 0);
  }

  protected HighlightRenderer createRenderer() {
    return new ThreadDumpCellRenderer(this);
  }

  protected boolean hasAddSection() {
    return false;
  }

  protected boolean hasSortSection() {
    return false;
  }

  protected boolean hasToolbar() {
    return false;
  }

  protected RemoveAction getDeleteSection() {
    return super.getDeleteSection();
  }

  protected CopyThreadDumpAction getClearButton() {
    return clearButton;
  }

  public Dimension getPreferredSize() {
    return PREFERRED_SIZE;
  }

  public void valueChanged(ListSelectionEvent lse) {
    super.valueChanged(lse);
    int currentSelection = getLeadIndex();
    ThreadStack dump = null;
    List items = getItemsView();
    // Clamps the lead to the last item, so a lead past the end still shows the last dump; an empty
    // list or no lead gives -1 and no dump.
    int index = Math.min(items.size() - 1, currentSelection);
    if (index >= 0) {
      dump = (ThreadStack) items.get(index);
    }
    // A null dump disables export and leaves the thread list with a model that has no threads set.
    owner.showDump(dump);
  }

  public String getItemLabel(boolean plural) {
    return plural ? "thread dumps" : "thread dump";
  }
}
