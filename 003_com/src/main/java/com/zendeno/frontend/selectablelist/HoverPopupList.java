/*
 * Swing list laid over a scroll area's viewport that shows an owner view's filtered items. It
 * starts hidden and keeps its bounds matched to the viewport's view bounds whenever the viewport
 * is resized or scrolled, inset from the left by the sizer's scaled width. Mouse enter, exit and
 * move events on the viewport are re-dispatched to the list with the scroll offset added, which
 * drives its rollover. Cells show no text; each one's background is set for selection and
 * striping, and the owner's sizer measures and paints the item.
 */
package com.zendeno.frontend.selectablelist;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.lists.BaseList;
import com.welneria.framework.gui.scroll.GraphicsScaler;
import com.welneria.framework.gui.scroll.ScrollArea;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.zendeno.core.items.ListItem;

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

public class HoverPopupList<R extends ListItem> extends BaseList<R> {
    private final ScrollViewport host;
    private HoverListBase<?, ?, R, ?> owner;

    public HoverPopupList(HoverListBase<?, ?, R, ?> listView) {
        this(listView, listView.getView().getScrollArea().getContentComponent());
    }

    public HoverPopupList(HoverListBase<?, ?, R, ?> listView, ScrollViewport host) {
        owner = listView;
        this.host = host;
        setVisible(false);

        ScrollArea scrollArea = listView.getView().getScrollArea();
        host.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateBounds();
            }
        });
        scrollArea.getVerticalScrollBar().addAdjustmentListener(e -> updateBounds());
        host.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                dispatchEvent(translateEvent(e));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                dispatchEvent(translateEvent(e));
            }
        });
        host.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                dispatchEvent(translateEvent(e));
            }
        });
        setCellRenderer(new ItemCellRenderer());

        setRolloverEnabled(true);

        setWrapMode(VERTICAL_WRAP);
    }

    /**
     * The exit is placed at Integer.MAX_VALUE for both x and y, a point outside any cell.
     */
    public void fireMouseExit() {
        dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0,
                false));
    }

    // shifts the event's y coordinate by the current scroll offset
    private MouseEvent translateEvent(MouseEvent e) {
        ScrollArea scrollArea = owner.getView().getScrollArea();
        int y = e.getY()+scrollArea.getScrollOffset();
        return new MouseEvent(e.getComponent(), e.getID(),
                e.getWhen(), e.getModifiersEx(), e.getX(), y, e.getClickCount(), e.isPopupTrigger());
    }

    /**
     * Shifts the left edge right by the scaled sizer width and narrows by the same amount, so the
     * right edge stays put. Example: view bounds x=0, width=300 with a scaled offset of 30 become
     * x=30, width=270.
     */
    public void updateBounds() {
        Rectangle bounds = host.getViewBounds();
        int resizeOffset = SwingLafUtils.scale(owner.getView().getSizer().getWidth());
        bounds.x += resizeOffset;
        bounds.width -= resizeOffset;
        setBounds(bounds);
    }

    @Override
    public Rectangle getCellBounds(int index0, int index1) {
        Rectangle rect = super.getCellBounds(index0, index1);
        if(rect == null) {
            rect = new Rectangle(0, 0, 0, 0);
        }
        return rect;
    }

    /**
     * Holds the item of the cell most recently configured. getPreferredSize and paintComponent
     * read it, so the renderer must be configured for a cell before it is measured or painted.
     */
    private class ItemCellRenderer extends DefaultListCellRenderer {
        private R item;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Passes empty text and no focus, so the default label draws no text and no focus
            // border; the item is painted in paintComponent instead.
            super.getListCellRendererComponent(list, "", index, isSelected, false);

            item = toItem(value);
            if(!isSelected) {
                if(owner.getView().isStriped()) {
                    // Striping gives even rows the list background and odd rows STRIPE_COLOR.
                    setBackground(index % 2 == 0 ? SwingLafUtils.getListBackground() : DraggableList.STRIPE_COLOR);
                } else {
                    setBackground(SwingLafUtils.getListBackground());
                }
            } else {
                setBackground(SwingLafUtils.getUiColor("List.selectionBackground"));
            }

            return this;
        }

        @SuppressWarnings("unchecked")
        private R toItem(Object o) {
            return (R) o;
        }

        @Override
        public Dimension getPreferredSize() {
            // Width is the measured item width plus the painter's padding, and the total is then
            // scaled.
            Dimension size = getItemPainter().measure(item);
            size.width += getItemPainter().getPadding();
            return SwingLafUtils.scaleSize(size);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;
            SwingLafUtils.setAntialiasing(g, true);
            Rectangle bounds = getBounds();
            // The clip starts one pixel lower and is one pixel shorter. The painter gets the
            // unscaled height because the graphics are scaled just before painting.
            bounds.y++;
            bounds.height--;
            g2.setClip(bounds);
            GraphicsScaler.scale(g2);
            g2.setFont(getFont());
            getItemPainter().paint(item, g2, SwingLafUtils.unscale(getHeight()), getItemPainter().getPadding());
        }

        private ItemSizer<R> getItemPainter() {
            return owner.getView().getSizer();
        }
    }
}
