/*
 * Lays an expandable list over the row header of the scroll panel that belongs to the owner's
 * ListContentView. The list starts hidden. Resize and vertical-scroll listeners call updateBounds
 * to keep it aligned with the scrolled content. Mouse enter, exit and move events on the row
 * header are shifted by the scroll offset and dispatched to the list. Its RowRenderer paints only
 * the row background itself and hands text painting and sizing to the owner's ListRenderer.
 */
package com.zendeno.frontend.d.b.b.list;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ExpandableList;
import com.welneria.framework.gui.scroll.AxisSizer;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.zendeno.core.profile.NamedItem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ListSelectionHandler<R extends NamedItem> extends ExpandableList<R> {

    private SelectableListView<?, ?, R, ?> owner;

    /**
     * The owner's host must be a ListContentView, because this constructor and the later methods
     * cast it to that type.
     */
    public ListSelectionHandler(SelectableListView<?, ?, R, ?> owner) {
        this.owner = owner;
        setVisible(false);
        ScrollPanel scrollHost = ((ListContentView<?, ?>) owner.getHost()).getScrollPanel();
        AxisSizer rowHeader = scrollHost.getRowHeader();
        rowHeader.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent event) {
                updateBounds();
            }
        });
        // Scrolling moves the content without resizing the header, so the bounds must also follow
        // the scroll bar.
        scrollHost.getVerticalBar().addAdjustmentListener(event -> updateBounds());
        rowHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent event) {
                dispatchEvent(translateEvent(event));
            }

            @Override
            public void mouseEntered(MouseEvent event) {
                dispatchEvent(translateEvent(event));
            }
        });
        rowHeader.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                dispatchEvent(translateEvent(event));
            }
        });
        setCellRenderer(new RowRenderer());
        setExpandable(true);
        setExpansionMode(1);
    }

    // sends a mouse-exit event at a point far outside the list
    public void initExpansion() {
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0L, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
    }

    /**
     * The overlay is shifted up by the scroll value, so adding that value back maps a header point
     * to list coordinates: y 40 at scroll 200 becomes 240. The event's source component stays the
     * row header.
     */
    private MouseEvent translateEvent(MouseEvent event) {
        int y = event.getY() + ((ListContentView<?, ?>) owner.getHost()).getScrollPanel().getVerticalValue();
        return new MouseEvent(event.getComponent(), event.getID(), event.getWhen(), event.getModifiersEx(), event.getX(), y, event.getClickCount(), event.isPopupTrigger());
    }

    /**
     * Takes the row header's bounds, stretches the height to the full view height, cuts the
     * renderer's left padding off the left edge and moves the rectangle up by the scroll value.
     * Example: a header at (0,0,120,300) with view height 1000, padding 6 and scroll 200 gives
     * (6,-200,114,1000).
     */
    public void updateBounds() {
        ScrollPanel scrollHost = ((ListContentView<?, ?>) owner.getHost()).getScrollPanel();
        Rectangle bounds = scrollHost.getRowHeader().getBounds();
        bounds.height = scrollHost.getViewport().getViewSize().height;
        int leftPadding = ((ListContentView<?, ?>) owner.getHost()).getRenderer().getLeftPadding();
        bounds.x += leftPadding;
        bounds.width -= leftPadding;
        bounds.translate(0, -scrollHost.getVerticalValue());
        setBounds(bounds);
    }

    @Override
    public Rectangle getCellBounds(int index1, int index2) {
        Rectangle cellBounds = super.getCellBounds(index1, index2);
        if (cellBounds == null) {
            cellBounds = new Rectangle(0, 0, 0, 0);
        }
        return cellBounds;
    }

    private class RowRenderer extends DefaultListCellRenderer {

        /**
         * Holds the item from the most recent getListCellRendererComponent call, and
         * getPreferredSize and paintComponent both read it.
         */
        private R item;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            // Passes an empty value so the default label draws no text, and always passes false
            // for focus; the text is painted later through the ListRenderer.
            super.getListCellRendererComponent(list, "", index, isSelected, false);
            item = toItem(value);
            if (!isSelected) {
                // With alternating rows, even indexes get the control background and odd ones the
                // alternate colour; selection overrides both.
                if (((ListContentView) owner.getHost()).isAlternating()) {
                    if ((index % 2) == 0) {
                        setBackground(SwingUtils.getControlBackgroundColor());
                    } else {
                        setBackground(ListContentView.ALTERNATE_ROW_COLOR);
                    }
                } else {
                    setBackground(SwingUtils.getControlBackgroundColor());
                }
            } else {
                setBackground(SwingUtils.getUiColor("List.selectionBackground"));
            }
            return this;
        }

        private R toItem(Object value) {
            return (R) value;
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is the label's preferred text width plus the renderer's getRowHeight value;
            // height is the renderer's row height.
            Dimension size = getOwnerList().measureRowHeight(item);
            size.width += getOwnerList().getRowHeight();
            return size;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            Graphics2D g2 = (Graphics2D) graphics;
            SwingLafUtils.enableAntiAliasing(graphics);
            g2.setFont(getFont());
            Rectangle bounds = getBounds();
            // Drops the top pixel row from the clip before delegating, and passes getRowHeight as
            // the right padding.
            bounds.y++;
            bounds.height--;
            g2.setClip(bounds);
            getOwnerList().renderCell(item, g2, getHeight(), getOwnerList().getRowHeight());
        }

        private ListRenderer<R> getOwnerList() {
            return ((ListContentView) owner.getHost()).getRenderer();
        }
    }
}
