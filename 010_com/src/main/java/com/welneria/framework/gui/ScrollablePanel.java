/*
 * Makes a panel that sizes to its minimum size, follows the viewport width and scrolls only
 * vertically inside the BorderlessScrollPane it creates for itself. Callers add getScrollView()
 * rather than the panel to their layout.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that fills the available width and can grow only vertically.
 *
 * It creates its own scroll pane, see {@link #getScrollView()}.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    private BorderlessScrollPane scrollPane;
    /**
     * The size last returned by getPreferredSize; null until the first size query.
     */
    private Dimension lastSize;

    /** Wraps a panel in a ScrollablePanel with grow,fill rules inside a scroll view. */
    public static JComponent wrapInScroll(JPanel comp) {
        ScrollablePanel scrollView = new ScrollablePanel();
        scrollView.setLayout(new MigLayout("insets 0", "[grow, fill]"));
        // pushy lets the wrapped panel take any spare vertical space.
        scrollView.add(comp, "grow, pushy");
        // Returns the scroll pane, so the caller adds that, not the panel.
        return scrollView.getScrollPane();
    }

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
        scrollPane = new BorderlessScrollPane(this);
        scrollPane.lockBorderStyle();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The pane and its viewport are non-opaque so the parent's background shows through.
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
    }

    public ScrollablePanel() {
        this(null);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Fixed steps of 10 pixels per unit and 100 per block, for both orientations.
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Stretches the panel to the viewport height only while its content is shorter: lastSize
        // height 300 in a 500-pixel viewport gives true and the panel fills 500, while 700 gives
        // false and a vertical scroll bar. The null checks cover calls made before the constructor
        // assigns scrollPane or before the first size query.
        return scrollPane != null && lastSize != null && lastSize.height < scrollPane.getViewport().getHeight();
    }

    @Override
    public Dimension getPreferredSize() {
        // Preferred size is the minimum size, so the layout asks for no more than it needs; the
        // result is also stored for the height check.
        return lastSize = getMinimumSize();
    }

    public BorderlessScrollPane getScrollPane() {
        return scrollPane;
    }

    public JComponent getScrollView() {
        return scrollPane != null ? scrollPane : this;
    }
}
