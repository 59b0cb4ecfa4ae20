/*
 * Lets the user pick two bookmarks in a ChronoRangeDialog and adds the time span between them as
 * an interval on the owning chrono panel's AllocationHistogram. The dialog is built on first use
 * and reused after that.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker2.ChronoPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class BookmarkRangeAction extends ToolbarAction
{
  private static final Icon ICON = FrontendUtil.loadImage("bookmarks_16.png");
  private ChronoRangeDialog dialog;
  private ChronoPanel owner;

  public BookmarkRangeAction(ChronoPanel chronoPanel)
  {
    owner = chronoPanel;
    putValue(Action.NAME, "Select between bookmarks");
    putValue(Action.SHORT_DESCRIPTION, "Select all objects allocated between two bookmarks");
    putValue(Action.SMALL_ICON, ICON);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Built lazily once and kept, so later clicks reuse the same dialog.
    if (dialog == null) {
      HeapWalkerView view = owner.getOwner().getView().getHeapWalker();
      dialog = new ChronoRangeDialog((FrontendFrame) view.getSession(), view.getParentContainer());
    }
    dialog.setShown(true);

    // A cancelled dialog leaves the histogram unchanged; otherwise the first and last selected
    // bookmarks bound the interval.
    if (!dialog.wasCancelled()) {
      Bookmark bookmark1 = dialog.getStartRange();
      Bookmark bookmark2 = dialog.getEndRange();
      ((AllocationHistogram) owner.getCanvas()).addInterval(
              toIndex(bookmark1), toIndex(bookmark2));
    }
  }

  private int toIndex(Bookmark bookmark)
  {
    // Bookmark timestamp minus the histogram's session start gives the histogram's relative
    // position.
    return bookmark.getTimestamp() - ((AllocationHistogram)owner.getCanvas()).getInitialZoom();
  }
}
