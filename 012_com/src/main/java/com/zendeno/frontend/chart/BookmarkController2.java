/*
 * Maps pixel x positions on a chart to bookmark indices and back, and keeps bookmarks in the
 * record model taken from the view's session main panel. A screen x is turned into a model index
 * through the graph's scale or positionOf, plus the graph's limit. Lookups fetch the records in a
 * small window around that index, and nearestBookmark picks the closest one. Adds and deletes
 * change the model and then fire an event on the session view, with this view as the source.
 * writeHtml renders the sorted bookmarks as an HTML paragraph with one color swatch per bookmark.
 */
package com.zendeno.frontend.chart;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.detail.InputDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class BookmarkController2 implements BookmarkController {
  /**
   * Chart view whose graph supplies scale, limit and formatting, and whose session view holds the
   * bookmark model and receives change events.
   */
  private GraphView<SessionView, ?> view;

  public BookmarkController2(GraphView<SessionView, ?> view) {
    this.view = view;
  }

  public void writeHtml(PrintWriter writer, File directory) {
    List bookmarks = getBookmarkModel().getSortedRecords();
    TimeUnits graph = view.getGraph();
    // Nothing is written, not even the heading, unless there is at least one bookmark and the
    // graph is editable or annotatable.
    if (bookmarks.size() > 0 && (graph.isEditable() || graph.isAnnotatable())) {
      writer.print("<p><b>Bookmarks:</b><br /><br />");
      Iterator iterator = bookmarks.iterator();
      while (iterator.hasNext()) {
        ProfileNode bookmark = (ProfileNode) iterator.next();
        Color color = bookmark.getColor();
        ColorSwatchIcon colorIcon = new ColorSwatchIcon(color, null);
        BasicStroke stroke = bookmark.getStroke();
        // A stroke with a dash array means a dashed marker line, shown as a bordered swatch.
        if (stroke.getDashArray() != null) {
          colorIcon.setBordered(true);
        }
        colorIcon.writeHtml(writer, directory);
        writer.print("at ");
        // Bookmark indices are absolute, so the graph's limit is subtracted to get the position
        // the graph formats.
        writer.print(graph.formatPosition(bookmark.getIndex() - graph.getLimit()));
        writer.print(": ");
        writer.print(bookmark.getName());
        writer.println("<br />");
      }
      writer.print("</p>");
    }
  }

  public String getLabel(int x) {
    TimeUnits graph = view.getGraph();
    double scale = graph.getScale();
    // x is shifted left by 35 pixels, scaled to units and offset by the limit; e.g. scale 2, limit
    // 100, x 45 gives 100 + 20 = 120, and delta 6 searches 114..126.
    int bookmarkTime = graph.getLimit() + (int) ((x - 35) * scale);
    int delta = (int) (3 * scale);
    List bookmarks = getBookmarkModel().getRecordsInRange(bookmarkTime - delta, bookmarkTime + delta);
    if (bookmarks.size() > 0) {
      ProfileNode bookmark;
      bookmark = nearestBookmark(bookmarks, bookmarkTime);
      return bookmark.getName();
    }
    return null;
  }

  /**
   * Linear scan that keeps the smallest absolute distance; on ties the earliest bookmark in list
   * order wins, because only a strictly smaller distance replaces it. Returns null only for an
   * empty list, which callers rule out first.
   */
  private ProfileNode nearestBookmark(List bookmarks, int bookmarkTime) {
    int delta = Integer.MAX_VALUE;
    ProfileNode result = null;
    Iterator iterator = bookmarks.iterator();
    while (iterator.hasNext()) {
      ProfileNode bookmark = (ProfileNode) iterator.next();
      int currentDelta = Math.abs(bookmark.getIndex() - bookmarkTime);
      if (currentDelta < delta) {
        delta = currentDelta;
        result = bookmark;
      }
    }
    return result;
  }

  public ProfileNode getBookmark(int x, int pixels) {
    TimeUnits graph = view.getGraph();
    int pixelPos = graph.positionOf(x);
    // The hit tolerance is given in pixels and converted to graph units by the scale.
    int delta = (int) (pixels * graph.getScale());
    List bookmarks = getBookmarks(pixelPos - delta, pixelPos + delta);
    if (bookmarks.size() > 0) {
      return nearestBookmark(bookmarks, pixelPos);
    }
    return null;
  }

  /**
   * Bounds are graph-relative; the limit is added to both to query absolute indices.
   */
  public List getBookmarks(int left, int right) {
    int limit = view.getGraph().getLimit();
    return getBookmarkModel().getRecordsInRange(left + limit, right + limit);
  }

  public void addBookmark(int x) {
    TimeUnits graph = view.getGraph();
    // Absolute index is the relative position plus the limit, e.g. positionOf 50 with limit 1000
    // gives 1050.
    int index = graph.positionOf(x) + graph.getLimit();
    ProfileNode bookmark = new ProfileNode(BookmarkType.INTERACTIVE, index);
    // New bookmarks go through editBookmark, so creating and editing share one add-and-notify
    // path.
    editBookmark(bookmark);
  }

  private MainViewPanel getBookmarkModel() {
    return view.getSessionView().getMainPanel();
  }

  private SessionView getTimelineView() {
    return view.getSessionView();
  }

  public void editBookmark(ProfileNode bookmark) {
    getBookmarkModel().addRecord(bookmark);
    getTimelineView().fireEvent(bookmark, view);
  }

  public void deleteBookmark(ProfileNode bookmark) {
    getBookmarkModel().removeRecord(bookmark);
    getTimelineView().fireEvent(bookmark, view);
  }

  public boolean canBookmark(int x) {
    // True only for a positive x whose value plus the limit still lies before the model's current
    // time.
    return x > 0 && x + view.getGraph().getLimit() < getBookmarkModel().getCurrentTime();
  }

  public void renameBookmark(ProfileNode bookmark) {
    String currentName = bookmark.getName();
    String newName = InputDialog.showInput(view.getParentWindow(), "Rename bookmark", "Please enter a description for the selected bookmark:", currentName);
    // A null result is treated as cancelled and leaves the name unchanged.
    if (newName != null) {
      // Blank input and unchanged text are ignored; the stored name is trimmed.
      if (newName.trim().length() > 0 && !newName.equals(currentName)) {
        bookmark.setName(newName.trim());
      }
    }
  }
}
