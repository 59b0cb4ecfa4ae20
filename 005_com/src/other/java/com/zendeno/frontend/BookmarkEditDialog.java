/*
 * A window that shows bookmarks through a BookmarkView, which it builds from the ViewHost service
 * in the context's registry. The view is refreshed when it is built and again each time the window
 * is shown. Only the confirm button stays visible, because cancel is hidden right after
 * initialize.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.bookmarks.view.BookmarkView;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BookmarkEditDialog extends ManagedWindow {
    private static final String settingsKey = "zendeno.telemetries";

    private BookmarkView bookmarksPanel;

    public BookmarkEditDialog(FrontendContext frontend) {
        super(frontend);
        bookmarksPanel = new BookmarkView(frontend.getServiceRegistry().lookup(ViewHost.class));
        // The refresh runs before initialize, so the view already holds its data when it is laid
        // out.
        bookmarksPanel.refresh();
        initialize();
        getCancelButton().setVisible(false);
    }

    @Override
    protected String getHelpTopic() {
        return settingsKey;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("edit.bookmarks.title");
    }

    @Override
    protected JComponent createContent() {
        // There is one stretching column. The label keeps its natural height and the bookmark view
        // fills the remaining space.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));
        JLabel label = new JLabel(FrontendMessages.getMessage("available.bookmarks.label"));
        panel.add(label, "wrap");
        panel.add(bookmarksPanel, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return 650;
    }

    @Override
    protected int getDefaultHeight() {
        return 500;
    }

    @Override
    public void setVisible2(boolean visible) {
        if (visible) {
            // Reloads on every show so the table reflects changes made while the window was
            // hidden. Focus then goes to the table.
            bookmarksPanel.refresh();
            bookmarksPanel.focusTable();
        }
        super.setVisible2(visible);
    }
}
