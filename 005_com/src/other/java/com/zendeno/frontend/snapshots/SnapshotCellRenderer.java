/*
 * Draws one row of the snapshot list: a number badge spanning two lines, the file name, and the
 * file's timestamp below it. The name label supports quick-search highlighting. A plain
 * DefaultListCellRenderer is run for each row only to borrow the standard selection colors and
 * focus border, so rows look like those of an ordinary list.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.NumberBadge;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.TableCellRendererBase;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SnapshotCellRenderer extends JPanel implements QuickSearchRenderer {

    private SnapshotListPanel owner;
    private DefaultListCellRenderer defaultRenderer;
    private NumberBadge indexBadge;
    private TableCellRendererBase nameLabel;
    private JLabel descriptionLabel;

    public SnapshotCellRenderer(SnapshotListPanel owner) {
        super(false);
        this.owner = owner;
        defaultRenderer = new DefaultListCellRenderer();
        indexBadge = new NumberBadge(1);
        nameLabel = SwingLafUtils.emphasize(new TableCellRendererBase());
        nameLabel.setOpaque(false);
        nameLabel.putClientProperty(HighlightPainter.HIGHLIGHT_PROPERTY, Boolean.TRUE);
        descriptionLabel = new JLabel();
        // Two columns: the badge sits in the first and spans both rows, and the description skips
        // the first cell so it lines up under the name.
        setLayout(new MigLayout("insets 2 5 2 0, wrap", "[]unrel[grow]", "[]2[]"));
        add(indexBadge, "spany 2");
        add(nameLabel, "growx");
        add(descriptionLabel, "skip, growx");
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        nameLabel.prepareForRow(list, index);
        // The panel paints its own background only when selected, so unselected rows let the list
        // background show through.
        setOpaque(isSelected);
        defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        SnapshotFile snapshot = (SnapshotFile) value;
        nameLabel.setText(snapshot.getFile().getName());
        descriptionLabel.setText(snapshot.getTimestampString());
        // Shows the snapshot's 1-based position in the selected comparison. For example, the
        // second snapshot gives indexOf 1 and badge 2, while a snapshot that is not in the
        // comparison gives 0.
        indexBadge.setNumber(owner.getOwner().getSnapshotView().indexOfSnapshot(snapshot) + 1);
        setBackground(defaultRenderer.getBackground());
        Color foreground = defaultRenderer.getForeground();
        indexBadge.setForeground(foreground);
        nameLabel.setForeground(foreground);
        descriptionLabel.setForeground(foreground);
        setBorder(defaultRenderer.getBorder());
        return this;
    }

    /**
     * Only the name label takes part in quick search, matching getText below.
     */
    @Override
    public void highlight(SearchContext searchContext, int startFrom) {
        nameLabel.highlight(searchContext, startFrom);
    }

    @Override
    public void clearHighlight() {
        nameLabel.clearHighlight();
    }

    @Override
    public String getText() {
        return nameLabel.getText();
    }
}
