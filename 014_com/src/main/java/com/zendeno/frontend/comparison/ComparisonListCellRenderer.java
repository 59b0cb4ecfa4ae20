/*
 * Renders each snapshot in a list as a compact cell: a numbered badge on the left, with the file
 * name in bold and searchable above the formatted date. A stock list renderer is run first only to
 * learn the selection colours and border, which are then copied onto this panel and its labels.
 * The badge number comes from the owning window's comparison list, not from the row index.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.SearchCriteria;
import com.welneria.framework.gui.quicksearch.SearchResultLabel;
import com.welneria.framework.gui.quicksearch.SearchResultRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonListCellRenderer extends JPanel implements SearchResultRenderer {
    private SnapshotList list;
    private DefaultListCellRenderer defaultRenderer;
    private CountBadge sizeBadge;
    private SearchResultLabel nameLabel;
    private JLabel descriptionLabel;

    public ComparisonListCellRenderer(final SnapshotList list) {
        super(false);
        this.list = list;
        defaultRenderer = new DefaultListCellRenderer();
        sizeBadge = new CountBadge();
        nameLabel = new SearchResultLabel();
        nameLabel.setOpaque(false);
        nameLabel.putClientProperty(HighlightPainter.ENABLED_KEY, Boolean.TRUE);
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        descriptionLabel = new JLabel();
        // Two columns, with the badge spanning both rows so the name and the date stack to its
        // right.
        setLayout(new MigLayout("insets 2 5 2 0, wrap", "[]unrel[grow]", "[]2[]"));
        add(sizeBadge, "spany 2");
        add(nameLabel, "growx");
        add(descriptionLabel, "skip, growx");
    }

    @Override
    public Component getListCellRendererComponent(JList jList, Object o, int i, boolean sel, boolean hasFocus) {
        nameLabel.prepare(jList, i);
        // The background is painted only for a selected row; otherwise the panel stays
        // transparent.
        setOpaque(sel);
        defaultRenderer.getListCellRendererComponent(jList, o, i, sel, hasFocus);
        // Throws ClassCastException if the list holds anything other than Snapshot objects.
        Snapshot registeredClassLoader = (Snapshot) o;
        nameLabel.setText(registeredClassLoader.getFile().getName());
        descriptionLabel.setText(registeredClassLoader.getFormattedDate());
        // Position in the comparison list is zero-based, so the snapshot at index 2 shows badge 3.
        sizeBadge.setCount(list.getOwner().getComparisonList().indexOfSnapshot(registeredClassLoader) + 1);
        setBackground(defaultRenderer.getBackground());
        Color fg = defaultRenderer.getForeground();
        sizeBadge.setForeground(fg);
        nameLabel.setForeground(fg);
        descriptionLabel.setForeground(fg);
        setBorder(defaultRenderer.getBorder());
        return this;
    }

    @Override
    public void setHighlight(SearchCriteria searchCriteria, int i) {
        nameLabel.setHighlight(searchCriteria, i);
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
