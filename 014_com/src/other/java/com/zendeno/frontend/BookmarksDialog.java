/*
 * A dialog for editing bookmarks that wraps a BookmarkView built on the session's TelemetriesView.
 * The view is refreshed once before the dialog is built. It is refreshed again, with its bookmarks
 * reloaded, each time the dialog is shown, so it picks up changes made while the dialog was
 * hidden.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.bookmarks.BookmarkView;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.widgets.DialogHolder;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BookmarksDialog extends DialogHolder {
   private static final String helpId = "zendeno.telemetries";
   private BookmarkView bookmarkPanel;

   public BookmarksDialog(SessionFrame sessionFrame) {
      super(sessionFrame);
      this.bookmarkPanel = new BookmarkView(sessionFrame.getMainPanel().getView(TelemetriesView.class));
      this.bookmarkPanel.refresh();
      this.createDialog();
      // Hidden after createDialog(), once the dialog and its buttons exist.
      this.getCancelButton().setVisible(false);
   }

   @Override
   protected String getSubtitle() {
      return "zendeno.telemetries";
   }

   @Override
   protected String getTitle() {
      return "Edit Bookmarks";
   }

   @Override
   protected JComponent createContent() {
      JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));
      panel.add(new JLabel("Available bookmarks:"), "wrap");
      panel.add(this.bookmarkPanel, "grow");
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
   public void setVisible2(boolean show) {
      if (show) {
         // Refresh and reload happen before super.setVisible2(true), so the content is current
         // when the dialog appears; hiding skips them.
         this.bookmarkPanel.refresh();
         this.bookmarkPanel.reloadBookmarks();
      }

      super.setVisible2(show);
   }
}
