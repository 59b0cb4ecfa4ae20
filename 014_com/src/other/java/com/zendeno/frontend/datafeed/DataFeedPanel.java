/*
 * Labeled combo box for choosing a metric feed, with the item list supplied by a subclass's
 * DataFeedModel. Selection changes reach onSelectionChanged through the combo box's action events,
 * except during reloadFeed. There the updating flag mutes those events, and one explicit
 * onSelectionChanged call follows the rebuild. The model's itemAt tells the shared
 * TreeLineCellRenderer whether an index is the last, so the closing branch is drawn only for the
 * final item.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.metrics.MetricBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class DataFeedPanel extends JPanel implements ActionListener {

    public static final String DATA_FEED_NAME = "dataFeed";

    private JComboBox<DataFeedItem> feedBox;

    private DataFeedModel model;

    /**
     * True only inside reloadFeed; while set, actionPerformed ignores combo box events.
     */
    private boolean updating;

    private TreeLineCellRenderer renderer;

    public DataFeedPanel() {
        feedBox = SwingLafUtils.applyComboBoxStyle(new JComboBox<>());
        feedBox.setName(DATA_FEED_NAME);

        feedBox.setRenderer(renderer = new TreeLineCellRenderer());
        // The renderer is assigned first because the model's itemAt writes to it. createModel runs
        // inside this constructor, before any subclass field initializers.
        feedBox.setModel(model = createModel());

        // Two columns: the label at its natural width, then the combo box filling the remaining
        // width.
        setLayout(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP), "[][fill, grow]", "[]"));
        add(new JLabel(getLabelText()));
        add(feedBox);
        feedBox.addActionListener(this);
    }

    protected abstract String getLabelText();

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!updating) {
            onSelectionChanged();
        }
    }

    protected abstract DataFeedModel createModel();

    protected abstract void onSelectionChanged();

    public void reloadModel() {
        model.fetchItems();
    }

    public void reloadFeed() {
        // The flag is reset in finally, so a failing reload does not leave selection events muted.
        updating = true;
        try {
            model.reload();
            onSelectionChanged();
        } finally {
            updating = false;
        }
    }

    public MetricBase selectedFeed() {
        Object item = model.getSelectedItem();
        // Null when nothing has been selected yet.
        if (item == null) {
            return null;
        } else {
            return ((DataFeedItem)item).feed;
        }
    }

    public static class DataFeedItem {

        private MetricBase feed;
        private String label;
        private boolean placeholder;

        public DataFeedItem(MetricBase feed, String label, boolean placeholder) {
            this.feed = feed;
            this.label = label;
            this.placeholder = placeholder;
        }

        public MetricBase getFeed() {
            return feed;
        }

        public String getLabel() {
            return label;
        }

        public boolean isPlaceholder() {
            return placeholder;
        }

        @Override
        public boolean equals(Object o) {
            // Items are equal when they hold the same feed instance; the label and placeholder
            // flag are ignored.
            return o instanceof DataFeedItem && ((DataFeedItem)o).feed == feed;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Inner rather than static, so itemAt can reach the enclosing panel's renderer.
     */
    public abstract class DataFeedModel extends AbstractListModel implements ComboBoxModel {

        private final List<DataFeedItem> items = new ArrayList<>();

        private Object selected;

        protected DataFeedModel() {
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public Object getElementAt(int index) {
            return itemAt(index);
        }

        protected abstract void fetchItems();

        protected abstract void populateItems();

        protected List<DataFeedItem> getItems() {
            return items;
        }

        public DataFeedItem itemAt(int index) {
            // As a side effect, flags the renderer for the index being fetched, which it uses when
            // painting that cell.
            renderer.setLastChild(isLastIndex(index));
            return items.get(index);
        }

        @Override
        public void setSelectedItem(Object anItem) {
            selected = anItem;
        }

        @Override
        public Object getSelectedItem() {
            return selected;
        }

        protected boolean isLastIndex(int index) {
            return index == items.size() - 1;
        }

        protected boolean addItem(MetricBase feed, String text, int index) {
            synchronized (items) {
                // A feed already present, compared by identity, is rejected: the list stays
                // unchanged and false is returned.
                for (DataFeedItem item : items) {
                    if (item.feed == feed) {
                        return false;
                    }
                }
                items.add(index, new DataFeedItem(feed, text, false));
                fireIntervalAdded(this, index, index);
            }

            return true;
        }

        public void reload() {
            synchronized (items) {
                int n = items.size();
                // Skipped when the list is empty, since there is no row to report as removed.
                if (n > 0) {
                    items.clear();
                    fireIntervalRemoved(this, 0, n - 1);
                }

                populateItems();
                // populateItems must add at least one item. The first item becomes the selection
                // without a change event, which reloadFeed covers with its own onSelectionChanged
                // call.
                selected = items.get(0);
            }
        }
    }
}
