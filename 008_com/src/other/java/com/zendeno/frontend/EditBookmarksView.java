/*
 * A settings view that lists the bookmarks of the session's telemetry view in a BookmarkPanel
 * under a label. The panel is built and loaded in the constructor, before the layout is set up,
 * and it reloads whenever the view becomes visible again. The inherited header is hidden, and the
 * view gives its own id, title and a preferred size of 650 by 500.
 */
package com.zendeno.frontend;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.frontend.views.filter.bookmark.BookmarkPanel;
import com.zendeno.frontend.views.TelemetryView;
import com.zendeno.frontend.window.components.BaseView;

public class EditBookmarksView extends BaseView {
  private static final String EDIT_BOOKMARKS_KEY = "zendeno.views.common.editBookmarks";

  private BookmarkPanel bookmarkList;

  public EditBookmarksView(MainWindow window) {
    super(window);
    // createContent adds this field to the panel, so it is assigned and loaded before initLayout
    // runs.
    bookmarkList = new BookmarkPanel(window.getSessionViewPanel().findView(TelemetryView.class));
    bookmarkList.reloadBookmarks();
    initLayout();

    getHeader().setVisible(false);
  }

  @Override
  protected String getViewId() {
    return EDIT_BOOKMARKS_KEY;
  }

  @Override
  protected String getTitle() {
    return "Edit Bookmarks";
  }

  @Override
  protected JComponent createContent() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));

    panel.add(new JLabel("Available bookmarks:"), "wrap");
    panel.add(bookmarkList, "grow");

    return panel;
  }

  @Override
  protected int getPreferredWidth() {
    return 650;
  }

  @Override
  protected int getPreferredHeight() {
    return 500;
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    // Showing the view again reloads the bookmarks from the telemetry view and then refreshes the
    // list, so it reflects changes made while the view was hidden.
    if (visible) {
      bookmarkList.reloadBookmarks();
      bookmarkList.refreshList();
    }
    super.onVisibilityChanged(visible);
  }
}
