/*
 * A JList of the same Row2 items laid over the row-header column of the owner's ListViewBase; each
 * cell is drawn through that list's LabelCellRenderer. It starts invisible. Resizing the row
 * header or moving the vertical scroll bar recomputes its bounds. Mouse enter, exit and move
 * events on the row header are shifted by the scroll offset and sent to this list, so hover
 * follows the scrolled rows.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.list.ExtendedList;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.zendeno.core.metrics2.Row2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class OverlayList<R extends Row2> extends ExtendedList<Row2>
{
    /**
     * Added to each cell's preferred width, and also passed as the right margin when a label is
     * painted.
     */
    public static final int ROW_PADDING = 6;

    private SelectableListPanel<?, ?, R, ?> owner;

    public OverlayList(SelectableListPanel<?, ?, R, ?> owner) {
        this.owner = owner;
        setVisible(false);
        ScrollPanel scrollPanel = owner.getOwner().getScrollPanel();
        ScrollViewport clip = scrollPanel.getRowHeader();
        clip.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updateBounds();
            }
        });
        // Bounds depend on the scroll position, so they are recomputed on every scroll-bar
        // adjustment.
        scrollPanel.getVerticalScrollBar().addAdjustmentListener(event -> updateBounds());

        clip.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent event) {
                // Row-header events are in viewport coordinates; translateEvent converts them to
                // content coordinates before dispatching them here.
                dispatchEvent(translateEvent(event));
            }

            @Override
            public void mouseEntered(MouseEvent event) {
                dispatchEvent(translateEvent(event));
            }
        });
        clip.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                dispatchEvent(translateEvent(event));
            }
        });

        setCellRenderer(new ItemRenderer());

        setHoverEnabled(true);
        setHoverMode(1);
    }

    public void hideTooltip() {
        // Sends a synthetic mouse-exit at Integer.MAX_VALUE coordinates, a point outside every
        // cell.
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
    }

    private MouseEvent translateEvent(MouseEvent event) {
        int scrollPosition = owner.getOwner().getScrollPanel().getScrollY();
        // A row-header y of 10 with a scroll of 120 becomes 130, a position in the full content.
        int y = event.getY() + scrollPosition;

        return new MouseEvent(event.getComponent(), event.getID(), event.getWhen(), event.getModifiers(), event.getX(), y, event.getClickCount(), event.isPopupTrigger());
    }

    public void updateBounds() {
        ScrollPanel scrollPanel = owner.getOwner().getScrollPanel();
        Rectangle rectangle = scrollPanel.getRowHeader().getBounds();

        // The height is that of the whole content view, not of the visible header, so every row
        // has room for a cell.
        rectangle.height = scrollPanel.getContentView().getContentSize().height;

        int padding = owner.getOwner().getRenderer().getPaddingStart();
        // Shifted by the renderer's leading padding, the same amount LabelCellRenderer moves its
        // text by, so the texts line up.
        rectangle.x += padding;
        rectangle.width -= padding;

        // adjust for scrolled viewport
        rectangle.translate(0, -scrollPanel.getScrollY());

        // With the header at y 0 and a scroll of 120, the list sits at y -120, so the row that
        // starts at 120 in content coordinates appears at the header top.
        setBounds(rectangle);
    }

    @Override
    public Rectangle getCellBounds(int start, int end) {
        // super can return null (for example for an invalid range); callers here always get a
        // rectangle, empty at the origin in that case.
        Rectangle result = super.getCellBounds(start, end);
        if (result == null) result = new Rectangle(0, 0, 0, 0);

        return result;
    }

    private class ItemRenderer extends DefaultListCellRenderer
    {
        private Row2 item;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // "" is passed as the value so the default label draws no text of its own; the text is
            // painted in paintComponent. Focus is never shown.
            super.getListCellRendererComponent(list, "", index, isSelected, false);
            item = (Row2)value;

            // Selected cells keep the background set by super; unselected cells are white, or
            // light gray on odd indexes when the list alternates rows.
            if (!isSelected) {
                if (owner.getOwner().hasAlternatingRows()) {
                    if (index % 2 == 0) setBackground(Color.WHITE);
                    else setBackground(ListViewBase.ROW_ALTERNATE_BACKGROUND);
                } else setBackground(Color.WHITE);
            }
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            // getRowSize also loads this item's text into the shared label.
            Dimension dim = getRenderer().getRowSize(item);
            dim.width = dim.width + ROW_PADDING;

            return dim;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            Graphics2D g2d = (Graphics2D)graphics;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setFont(getFont());

            Rectangle rectangle = getBounds();
            // The clip, which paintLabelText reads to size the label, is the cell bounds without
            // its top pixel row; a 20 px cell gives 19.
            rectangle.y += 1;
            rectangle.height -= 1;
            g2d.setClip(rectangle);
            getRenderer().paintLabel(item, g2d, getHeight(), ROW_PADDING);
        }

        private LabelCellRenderer getRenderer() {
            return owner.getOwner().getRenderer();
        }
    }
}
