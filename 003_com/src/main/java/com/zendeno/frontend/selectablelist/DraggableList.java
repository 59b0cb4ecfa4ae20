/*
 * Draws a scrollable, optionally striped list of selectable items and lets the user reorder rows
 * by drag and drop within the same list. The list reads its rows from the owner's shared selection
 * model, and painting walks only the rows in the clip, translating the graphics to each row. A
 * drag starts from a fully visible row and carries the row index; while the pointer moves, the
 * target keeps `dropIndex` and `dropAfter` current and repaints the marked rows. On drop it asks
 * the owner to move the item. Cached sizes from `updateSizes` feed the column width queries.
 */
package com.zendeno.frontend.selectablelist;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.scroll.ContentArea;
import com.welneria.framework.gui.scroll.PaintArea;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ViewportArea;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.agent.util.shared.base.lang.ObjectUtil;
import com.zendeno.core.model.ListItem;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.windows.export.components.CellDecorator;
import com.zendeno.frontend.windows.export.components.ComponentBase;
import com.zendeno.frontend.windows.export.components.Controller;
import com.zendeno.frontend.windows.export.components.ParentView;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class DraggableList<
                            F extends FrontendWindow,
                            R extends ListItem>
        extends ComponentBase<F>
        implements ListDataListener {

    public static final Color STRIPE_COLOR = new LightOrDarkColor(new Color(210, 210, 210), new Color(71, 75, 76));
    private static final Color SELECTED_LINE_COLOR = new Color(64, 64, 64);
    private static final Color LINE_COLOR = DraggableList.GRID_COLOR;
    private static final double NARROW_RATIO = 0.33d;
    private static final int DRAG_ACTION = DnDConstants.ACTION_MOVE;
    private static final Stroke DROP_LINE_STROKE = new BasicStroke(2f);

    /**
     * Shared with the owner rather than copied, so selection and order changes made through the
     * owner show up here directly.
     */
    private RefreshableListModel<R> model;

    /**
     * Cached by updateSizes as the unscaled row height; getMinWidth scales it on demand.
     */
    private int rowHeight;
    private int maxColumnWidth;
    /**
     * Reused by fillRowBackground for every row fill instead of allocating a rectangle per row.
     */
    private Rectangle2D cellRect;
    private boolean dragging;
    private Integer dropIndex;    // null, if currently not dragging
    private boolean dropAfter; // true, if the item will be inserted before the drop row

    /**
     * Takes the owner's selection model as this list's model and registers for its change events;
     * the three listener methods below are empty, so nothing reacts to them here.
     */
    protected DraggableList(HoverListBase<F, ?, R, ?> owner) {
        super(owner);
        model = owner.getSelection();
        model.addListDataListener(this);
        cellRect = new Rectangle2D.Double();
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // Subclasses can turn off both the drag gesture and the drop target by overriding
        // isDropEnabled, because setupDragAndDrop installs them together.
        if (isDropEnabled()) {
            setupDragAndDrop();
        }
    }

    protected boolean isDropEnabled() {
        return true;
    }

    public abstract int getRowHeight();

    protected abstract boolean isStriped();

    protected abstract boolean hasSeparator();

    protected abstract void paintItem(Graphics2D g,
                                      ListItem element,
                                      int width,
                                      int viewHeight,
                                      List<Runnable> infos);

    @Override
    public void contentsChanged(ListDataEvent e) {}

    @Override
    public void intervalAdded(ListDataEvent e) {}

    @Override
    public void intervalRemoved(ListDataEvent e) {}

    @Override
    public int getPreferredWidth(int col) {
        // Only column 1 has a size from this list: the preferred width is ten unscaled row heights
        // and the minimum is one row height, both taken from values cached by updateSizes and
        // scaled here.
        if (col == 1) {
            return SwingLafUtils.scale(maxColumnWidth);
        }
        return super.getPreferredWidth(col);
    }

    @Override
    public int getMinWidth(int col) {
        if (col == 1) {
            return SwingLafUtils.scale(rowHeight);
        }
        return super.getMinWidth(col);
    }

    @Override
    protected boolean isFilled() {
        return false;
    }

    public void repaintRow(int index) {
        // Computes the row's top relative to the visible area, then repaints a band one pixel
        // larger on every side in both the content and viewport areas, so the separator and the
        // drop line at the row edges are redrawn too.
        int rowHeight = SwingLafUtils.scale(getRowHeight());
        ScrollPanel scrollPane = getScrollPanel();
        int rowy = index * rowHeight - scrollPane.getScrollY();
        repaintRect(rowHeight, rowy, scrollPane.getContentArea());
        repaintRect(rowHeight, rowy, scrollPane.getViewportArea());
    }

    private void repaintRect(int rowHeight, int rowy, PaintArea comp) {
        comp.repaintArea(new Rectangle(-1, rowy - 1, comp.getWidth() + 2, rowHeight + 2));
    }

    @Override
    public void refreshLayout() {
        // Wrapping updateSizes in beginUpdate/endUpdate groups the content height change into one
        // layout update.
        beginUpdate();
        updateSizes();
        endUpdate();
    }

    public ListModel<R> getModel() {
        return model;
    }

    /**
     * See: JList.getModel().getElementAt(index);
     */
    public R getItem(int index) {
        return model.getElementAt(index);
    }

    public int indexOf(R item) {
        return model.indexOf(item);
    }

    /**
     * See: JList.locationToIndex();
     */
    public int rowAt(Point pt) {
        ScrollPanel scrollPane = getScrollPanel();
        int rowHeight = SwingLafUtils.scale(getRowHeight());
        // Adds the scroll offset to the pointer's y and divides by the scaled row height; for
        // example y 15, scroll 40, row height 20 gives (15 + 40) / 20 = 2. Indices at or past the
        // row count return -1.
        int index = (pt.y + scrollPane.getScrollY()) / rowHeight;
        if (getRowCount() <= index) {
            return -1;
        }
        return index;
    }

    /**
     * See: JList.getCellBounds(index, index)
     */
    public Rectangle rowBounds(int row) {
        int rowHeight = SwingLafUtils.scale(getRowHeight());
        ScrollPanel scrollPane = getScrollPanel();
        // The row's y adds the header height and subtracts the scroll offset, and the width leaves
        // out the scroll bar only while it is visible; the result is in scroll panel coordinates
        // and is used to capture the drag image.
        int headerHeight = scrollPane.getHeaderArea().getHeight();
        JScrollBar scrollBar = scrollPane.getScrollBar();
        int scrollBarWidth = scrollBar.isVisible() ? scrollBar.getWidth() : 0;
        return new Rectangle(0, rowHeight * row + headerHeight - scrollPane.getScrollY(), scrollPane.getWidth() - scrollBarWidth, rowHeight);
    }

    public String labelOf(ListItem item) {
        return StyledLabelUtil.toPlainText(item.getLabel());
    }

    protected ItemSizer<R> createSizer() {
        return new ItemSizer<>(this);
    }

    /**
     * The cast holds because createItemRenderer returns createSizer(), so an override of
     * createSizer must still return an ItemSizer.
     */
    public ItemSizer<R> getSizer() {
        return (ItemSizer<R>) getItemRenderer();
    }

    @Override
    protected int computeWidth() {
        Graphics graphics = getGraphics();
        // Returns 0 when no graphics context is available. Otherwise the widest item is capped at
        // a third of the current width unless the application allows unlimited label width; for a
        // width of 600 the cap is 198.
        if (graphics != null) {
            int maxWidth = measureMaxWidth(graphics);
            if (FrontendApplication.getInstance().isUnlimitedLabelWidth()) {
                return maxWidth;
            }
            return (int) Math.min(maxWidth, getSize().width * NARROW_RATIO);
        } else {
            return 0;
        }
    }

    /**
     * A cached width of 0 means the item has not been measured yet, so it is measured through the
     * sizer once and stored on the item. The graphics passed in is only disposed here, in the
     * finally block, so callers must hand over a context they no longer need.
     */
    protected int measureMaxWidth(Graphics graphics) {
        double maxWidth = 0;
        try {
            int ncount = getRowCount();
            for (int i = 0; i < ncount; i++) {
                R element = model.getElementAt(i);
                int width = element.getCachedWidth();
                if (width == 0) {
                    width = getSizer().getCellSize(element).width;
                    element.setCachedWidth(width);
                }
                maxWidth = Math.max(maxWidth, width);
            }
        } finally {
            graphics.dispose();
        }
        return (int) maxWidth;
    }

    protected int firstVisibleRow(Rectangle vr) {
        int rowHeight = getRowHeight();
        // Uses the unscaled row height, like the painting code. For a clip with y 45, height 60
        // and row height 20, rows 2 up to but not including (105 / 20) + 2 = 7 are painted; the
        // two extra rows cover partly visible rows at the bottom.
        return Math.max(vr.y / rowHeight, 0);
    }

    protected int lastVisibleRow(Rectangle vr) {
        int rowHeight = getRowHeight();
        return (vr.y + vr.height) / rowHeight + 2;
    }
    
    @Override
    protected void paintRows(Graphics2D g,
                             int viewWidth,
                             int w,
                             List<Runnable> infos) {
        Rectangle vr = g.getClipBounds();

        int vw = vr.width;
        int vx = vr.x;
        int rowHeight = getRowHeight();
        int firstRow = firstVisibleRow(vr);
        int lastRow = lastVisibleRow(vr);
        // Row indices past the model size are still visited, so filler rows below the last item
        // get their background and separator.
        int viewHeight = Math.min(w, getVisibleHeight());
        for (int i = firstRow; i < lastRow; i++) {
            // Each row is painted at its own origin; the translation is undone at the end of the
            // loop so the next row starts from the same base.
            g.translate(0, i * rowHeight);
            boolean inModel = i < getRowCount();
            R element = (inModel ? model.getElementAt(i) : null);

            boolean selected = element != null && element.isSelected();
            // Arguments map to paintRow's parameters by position: the clip width becomes
            // viewWidth, the clip x becomes viewX, viewWidth becomes w and w becomes viewHeight.
            paintRow(g, i, vw, vx, viewWidth, w, inModel, selected);

            if (element != null) {
                // A five-pixel margin scaled by the display factor is taken off the item width and
                // added to the height passed to paintItem.
                int sp = (int) (5 * getScaleFactor());
                paintItem(g, element, viewWidth - sp, viewHeight + sp, infos);
            }

            if (isHighlightEnabled()) {
                paintRowHighlight(g, viewWidth, w, rowHeight);
            }

            // The drop line is drawn after the item and highlight so it stays on top of them.
            paintDropLine(i, vx, vw, g);

            g.translate(0, -i * rowHeight);
        }

        super.paintRows(g, viewWidth, w, infos);
    }

    protected void paintRow(Graphics2D g,
                            int row,
                            int viewWidth,
                            int viewX,
                            int w,
                            int viewHeight,
                            boolean inModel,
                            boolean selected) {
        int rowHeight = getRowHeight();
        // Filler rows outside the model are painted only when selection is enabled. Selected rows
        // use the look-and-feel selection background, other odd rows get the stripe color, and
        // decoration is skipped for selected rows.
        boolean paintRow = isSelectionEnabled() || inModel;
        if (paintRow) {
            if (selected) {
                fillRowBackground(viewX, viewWidth, rowHeight, g, SwingLafUtils.getUIColor("List.selectionBackground"));
            } else if (isStriped() && row % 2 == 1) {
                fillRowBackground(viewX, viewWidth, rowHeight, g, STRIPE_COLOR);
            }
            if (!selected) {
                paintRowDecoration(g, w, viewHeight, rowHeight);
            }
            if (hasSeparator()) {
                // The separator sits two pixels above the row's bottom edge; item rows use the
                // darker line color and filler rows the grid color. The graphics color is restored
                // afterwards because the same context paints the next row.
                int y = rowHeight - 2;
                Color color = g.getColor();
                g.setColor(inModel ? SELECTED_LINE_COLOR : LINE_COLOR);
                Line2D line = getSharedLine();
                line.setLine(viewX, y, viewX + viewWidth, y);
                g.draw(line);
                g.setColor(color);
            }
        }
    }

    protected boolean isSelectionEnabled() {
        return true;
    }

    protected void fillRowBackground(int viewX, int viewWidth, int rowHeight, Graphics2D g, Color c) {
        cellRect.setRect(viewX, 0, viewWidth, rowHeight);
        Color color = g.getColor();
        g.setColor(c);
        g.fill(cellRect);
        g.setColor(color);
    }

    @Override
    protected void updateTooltip(Point p) {
        String text = null;
        String textFromRenderer = getTooltipText(p);
        if (textFromRenderer != null) {
            // Prefixes the renderer's text with the column caption; when the renderer has no text,
            // null is passed to the status bar.
            text = getColumnInfo().getCaption() + " " + textFromRenderer;
        }
        getFrontendWindow().getStatusBar().showMessage(text);
    }

    public void updateSizes() {
        int rowHeight = getRowHeight();
        // At least one row of content height is kept, so an empty list still reserves one row.
        setContentHeight(Math.max(1, getRowCount()) * rowHeight);
        this.rowHeight = rowHeight;
        this.maxColumnWidth = rowHeight * 10;
    }

    public int getRowCount() {
        return model.getSize();
    }

    public HoverListBase<F, ?, ?, ?> getOwner() {
        return (HoverListBase<F, ?, ?, ?>) super.getParentView();
    }

    /**
     * Installs a drag gesture recognizer and a drop target on the same content area, so rows are
     * dragged and dropped within this list. Nothing is installed when dragging is disabled in the
     * look and feel.
     */
    void setupDragAndDrop() {
        if (SwingLafUtils.isDragDisabled()) {
            return;
        }

        ContentArea component = getDropComponent();

        Toolkit.getDefaultToolkit().createDragGestureRecognizer(
                MouseDragGestureRecognizer.class,
                DragSource.getDefaultDragSource(),
                component,
                DRAG_ACTION, this::startRowDrag);

        // Add drop target
        new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                // Whether or not the flavor is accepted, the drop location is still updated, so
                // the marked row follows the pointer.
                if (acceptsFlavors(e.getCurrentDataFlavorsAsList())) {
                    e.acceptDrag(e.getDropAction());
                } else {
                    e.rejectDrag();
                }
                updateDropLocation(e);
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                if (!acceptsFlavors(e.getCurrentDataFlavorsAsList())) {
                    e.rejectDrag();
                }
                updateDropLocation(e);
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent e) {
            }

            @Override
            public void dragExit(DropTargetEvent e) {
                updateDropLocation(null);
            }

            @Override
            public void drop(DropTargetDropEvent event) {
                // Only drops from the same application carrying the item flavor are handled; the
                // transfer data is the dragged row index. The target is dropIndex when dropAfter
                // is true (insert before that row) and dropIndex + 1 otherwise.
                if (acceptsFlavors(event.getCurrentDataFlavorsAsList()) && event.isLocalTransfer()) {
                    try {
                        Integer dragIndex = (Integer) event.getTransferable().getTransferData(ItemTransferable.FLAVOR);
                        int dropIndex = DraggableList.this.dropIndex;
                        int offset = dropAfter ? 0 : 1;
                        getOwner().moveItem(dragIndex, dropIndex + offset);
                        event.dropComplete(true);
                    } catch (Exception ex) {
                        // Any failure while reading the transfer data or moving the item ends the
                        // drop as unsuccessful instead of propagating.
                        ex.printStackTrace();
                        event.dropComplete(false);
                    }
                } else {
                    event.rejectDrop();
                    event.dropComplete(false);
                }
                // The drop marker is cleared after every drop, successful or not.
                updateDropLocation(null);
            }
        });
    }

    protected ContentArea getDropComponent() {
        return getScrollPanel().getContentArea();
    }

    private boolean acceptsFlavors(List<DataFlavor> dataFlavors) {
        // Compares by identity, so only the exact ItemTransferable.FLAVOR instance matches, not an
        // equal flavor.
        return dataFlavors.stream().anyMatch(flavor -> flavor == ItemTransferable.FLAVOR);
    }

    private void updateDropLocation(DropTargetDragEvent e) {
        // The old index is kept so that row can be repainted once the marker has moved away from
        // it.
        Integer oldDropIndex = dropIndex;

        if (e == null) {
            dropIndex = null;
        } else {
            // Pointer y in list coordinates. With row height 20 and y 45, the row is 2 and 45 - 40
            // = 5 is in the upper half, so the marker moves to the bottom of row 1 and the drop
            // targets index 2; with y 55 the lower half keeps row 2 and targets index 3.
            int dragY = e.getLocation().y + getScrollPanel().getScrollY();
            dropIndex = dropRowAt(e);
            if (dropIndex != null) {
                int rowHeight = getRowHeight();
                boolean dropAfter = dragY - dropIndex * rowHeight < rowHeight / 2;
                if (dropAfter && dropIndex > 0) {
                    // add item before the current one
                    dropIndex--;
                    this.dropAfter = false;
                } else {
                    // lower half: after the current row; upper half of the first row: before it
                    this.dropAfter = dropAfter;
                }
            } else {
                // if item was dropped above visible list, insert it at front
                if (dragY <= 0) {
                    dropIndex = 0;
                    this.dropAfter = true;
                } else {
                    dropIndex = getModel().getSize() - 1;
                    this.dropAfter = false;
                }
            }
        }

        if (oldDropIndex != null && !ObjectUtil.equals(oldDropIndex, dropIndex)) {
            repaintRow(oldDropIndex);
        }

        if (dropIndex != null) {
            repaintRow(dropIndex);
        }
    }

    public void paintDropLine(int index, int xp, int w, Graphics2D g) {
        // The line is drawn near the top of the row when the item goes before it, and near the
        // bottom when it goes after it; y is relative to the row origin set by paintRows.
        if (ObjectUtil.equals(dropIndex, index)) {
            if (dropAfter) {
                drawDropLine(1, xp, w, g);
            } else {
                drawDropLine(getRowHeight() - 2, xp, w, g);
            }
        }
    }

    private void drawDropLine(int y, int xp, int w, Graphics2D g) {
        // The stroke and color are restored after drawing because the same graphics context paints
        // the following rows.
        Stroke stroke = g.getStroke();
        Color color = g.getColor();

        g.setColor(UIManager.getColor("Table.dropLineShortColor"));
        g.setStroke(DROP_LINE_STROKE);
        g.drawLine(xp, y, xp + w, y);

        g.setColor(color);
        g.setStroke(stroke);
    }

    private Integer dropRowAt(DropTargetDragEvent e) {
        int row = rowAt(e.getLocation());

        if (row < 0) {
            return null;
        }

        return row;
    }

    private void startRowDrag(DragGestureEvent dge) {
        int row = rowAt(dge.getDragOrigin());
        // A drag starts only from an existing row that lies fully inside the viewport and only
        // while the owner is not in hover mode.
        if (row > -1 && isRowVisible(row) && !getOwner().isHovering()) {
            setDragging(true);

            // Places the drag image's offset half a row from the pointer, upward on macOS and
            // downward elsewhere.
            int yp = Util.isMacOS() ? -getRowHeight() / 2 : (getRowHeight() / 2);
            dge.startDrag(
                    null /* cursor */,
                    createDragImage(row),
                    new Point(0, yp),
                    new ItemTransferable(row),
                    new DragSourceListener() {
                        public void dragEnter(DragSourceDragEvent e) {
                        }

                        @Override
                        public void dragOver(DragSourceDragEvent e) {
                            if (canMoveItems()) {
                                // Pointer moves are passed to the owner's drag support only when
                                // this list allows moving items.
                                getOwner().getDragSupport().updateDrag(e);
                            }
                        }

                        @Override
                        public void dropActionChanged(DragSourceDragEvent e) {
                        }

                        @Override
                        public void dragExit(DragSourceEvent e) {
                        }

                        public void dragDropEnd(DragSourceDropEvent event) {
                            // Clearing the flag here also ends the owner's drag support when
                            // moving is allowed, see setDragging.
                            setDragging(false);
                        }
                    });

            repaintRow(row);
        }
    }

    public boolean isRowVisible(int row) {
        ScrollPanel scrollPane = getScrollPanel();
        ViewportArea viewport = scrollPane.getViewportArea();
        int screenY = scrollPane.getScrollY();
        int viewScreenHeight = screenY + viewport.getHeight();
        int rowHeight = SwingLafUtils.scale(getRowHeight());
        // A row counts as visible only if it lies entirely inside the viewport; with scroll 30,
        // viewport height 100 and row height 20, rows 2 to 5 qualify, while row 1 (20 to 40) and
        // row 6 (120 to 140) do not.
        int listRowY = rowHeight * row;
        return listRowY >= screenY && listRowY + rowHeight <= viewScreenHeight;
    }

    private Image createDragImage(int row) {
        return renderImage(rowBounds(row));
    }

    protected Image renderImage(Rectangle rect) {
        return getScrollPanel().captureImage(rect);
    }

    public boolean isDragging() {
        return dragging;
    }

    private void setDragging(boolean isDragging) {
        dragging = isDragging;
        if (!dragging && canMoveItems()) {
            getOwner().getDragSupport().finishDrag();
        }
    }

    /**
     * Returning true lets dragging go through the owner's drag support during and at the end of a
     * drag; by default it is off.
     */
    protected boolean canMoveItems() {
        return false;
    }

    @Override
    public ParentView getParentView() {
        // Returns the owner, which getOwner obtains from the superclass's parent view, so the two
        // overrides do not call each other.
        return getOwner();
    }

    @Override
    protected CellDecorator createItemRenderer() {
        return createSizer();
    }

    @Override
    public Controller getController() {
        return getOwner();
    }
}
