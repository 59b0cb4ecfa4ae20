/*
 * Modal-style wrapper that lets the user choose a bookmark interval from a BookmarkTable. Each
 * time it is shown the bookmarks reload and the primary button is disabled until a selection of
 * two or more rows. Callers read the range ends through getStartRange and getEndRange.
 */
package com.zendeno.frontend.heapwalker.chrono;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.ViewWrapper;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ChronoRangeDialog extends ViewWrapper
{
  private static final String CHRONO_KEY = "zendeno.views.heapwalker.chrono";
  private BookmarkTable bookmarkTable;

  public ChronoRangeDialog(FrontendFrame frame, SectionContainer sectionContainer)
  {
    super(frame);
    // createContent adds this table, so it is created before initView.
    bookmarkTable = new BookmarkTable(this, sectionContainer);
    bookmarkTable.setPanelName("Bookmarks");
    initView();
  }

  @Override
  protected String getTitle()
  {
    return CHRONO_KEY;
  }

  @Override
  protected String getDescription()
  {
    return "Select Bookmark Range";
  }

  @Override
  protected JComponent createContent()
  {
    // One growing column, with the label in a fixed row and the table in a row that takes the rest
    // of the height.
    JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
    panel.add(new JLabel("Select a bookmark interval with multiple selection:"));
    panel.add(bookmarkTable, "grow");
    return panel;
  }

  @Override
  protected int getDefaultWidth()
  {
    return 450;
  }

  @Override
  protected int getDefaultHeight()
  {
    return 450;
  }

  @Override
  public void setShown(boolean shown)
  {
    if (shown) {
      // Reloading on each show picks up bookmarks added since the last opening.
      bookmarkTable.reloadBookmarks();
    }
    super.setShown(shown);
  }

  @Override
  protected void onWindowClose()
  {
    super.onWindowClose();
  }

  public void setSelectEnabled(boolean enabled)
  {
    // Driven by BookmarkSelectionListener and reset to disabled by reloadBookmarks.
    getPrimaryButton().setEnabled(enabled);
  }

  public Bookmark getStartRange()
  {
    return bookmarkTable.getFirstSelectedBookmark();
  }

  public Bookmark getEndRange()
  {
    return bookmarkTable.getLastSelectedBookmark();
  }
}
