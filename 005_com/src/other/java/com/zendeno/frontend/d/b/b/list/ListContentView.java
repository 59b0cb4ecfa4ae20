/*
 * Draws the filtered items of its owning SelectableListView as fixed-height rows, one per item,
 * with optional alternating backgrounds, selection fill, dividers and a drop indicator; paintItem
 * draws each row's contents. Row geometry throughout uses the value returned by
 * createScrollPanel() as the row height, and maps content y (viewport y plus the vertical scroll
 * value) to a row by integer division. After onAttached, the row header is both drag source and
 * drop target. A drag carries the row index in a DragTransferable, hovering updates dropIndex and
 * dropAfter, and a drop asks the owner to move the item. updateSize keeps the content height and
 * scroll increments in step with the model size.
 */
package com.zendeno.frontend.d.b.b.list;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.AxisSizer;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.agent.util.base.lang.common.ObjectUtil;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.chart.ChartMargins;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.chart.PopupChartPanel;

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

public abstract class ListContentView<F extends ActiveViewHolder, R extends NamedItem> extends IntervalSelectionChart<F>
		implements ListDataListener {

	public static final Color ALTERNATE_ROW_COLOR = new LightOrDarkColor(new Color(210, 210, 210),
			new Color(71, 75, 76));
	private static final Color DARK_LINE_COLOR = new Color(64, 64, 64);
	private static final Color LIGHT_LINE_COLOR = TICK_COLOR;
	/**
	 * Caps the row header at a third of the view width unless the application is silent.
	 */
	private static final double MAX_WIDTH_RATIO = 0.33;
	private static final int DRAG_ACTIONS = DnDConstants.ACTION_MOVE;
	private static final Stroke DROP_INDICATOR_STROKE = new BasicStroke(2);

	/**
	 * The owner's filtered model, so every row index in this class is a position in the filtered
	 * list.
	 */
	private ListModel2<R> listModel;
	/**
	 * Cached by updateSize together with blockIncrement and reported for dimension 1: one row per
	 * unit and ten rows per block. Both are zero until updateSize runs.
	 */
	private int rowHeight;
	private int blockIncrement;
	private Rectangle2D rowBounds;
	/**
	 * Set when a row drag starts and cleared when that drag ends.
	 */
	private boolean dragging2;
	/**
	 * Row where the drop indicator is painted, or null while no drag is over the header.
	 */
	private Integer dropIndex;
	/**
	 * Chooses the line position within dropIndex's row: true draws at y=1, false draws two pixels
	 * above the row bottom.
	 */
	private boolean dropAfter;

	protected ListContentView(SelectableListView<F, ?, R, ?> owner) {
		super(owner);
		this.listModel = owner.getFilteredItems();
		listModel.addListDataListener(this);
		rowBounds = new Rectangle2D.Double();
	}

	@Override
	protected void onAttached() {
		super.onAttached();
		installDragAndDrop();
	}

	public abstract int createScrollPanel();

	protected abstract boolean isAlternating();

	protected abstract boolean isRowDividerVisible();

	protected abstract void paintItem(Graphics2D g, NamedItem item, int minX, int maxX, List<Runnable> runques);

	/**
	 * These list listener callbacks are empty; refreshing is driven by the owner calling
	 * updateSize and invalidateContent.
	 */
	@Override
	public void contentsChanged(ListDataEvent e) {
	}

	@Override
	public void intervalAdded(ListDataEvent e) {
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
	}

	@Override
	public int invalidAxis(int dimension) {
		if (dimension == 1) {
			return blockIncrement;
		}
		return super.invalidAxis(dimension);
	}

	@Override
	public int getAxisSize(int dimension) {
		if (dimension == 1) {
			return rowHeight;
		}
		return super.getAxisSize(dimension);
	}

	/**
	 * Repaints row i in both the row header and the viewport, padded by one pixel on each side.
	 * For example, row 3 with a row height of 20 and a scroll of 30 repaints y 29 to 51.
	 */
	public void describeAt(int i) {
		int rowHeight = createScrollPanel();
		ScrollPanel scrollPanel = getScrollPanel();
		int y0 = i * rowHeight - scrollPanel.getVerticalValue();
		repaintRow(rowHeight, y0, scrollPanel.getRowHeader());
		repaintRow(rowHeight, y0, scrollPanel.getViewport());
	}

	private void repaintRow(int rowHeight, int y0, CachedView component) {
		component.repaintRegion(new Rectangle(-1, y0 - 1, component.getWidth() + 2, rowHeight + 2));
	}

	@Override
	public void refreshContent() {
		beginRefresh();
		updateSize();
		endRefresh();
	}

	public ListModel<R> getListModel() {
		return listModel;
	}

	public R getElementAt(int index) {
		return (R) listModel.getElementAt(index);
	}

	public int indexOf(R item) {
		return listModel.indexOf(item);
	}

	/**
	 * For example, y=25 with a scroll of 40 and a row height of 20 gives row 3, which is returned
	 * only if the model holds at least four items. Java division rounds toward zero, so content y
	 * values from -19 to 19 all give row 0.
	 */
	public int updateCursor(Point point) {
		ScrollPanel scrollPanel = getScrollPanel();
		int rowHeight = createScrollPanel();
		int row = (point.y + scrollPanel.getVerticalValue()) / rowHeight;
		if (listModel.getSize() <= row) {
			return -1;
		}
		return row;
	}

	/**
	 * Bounds in scroll panel coordinates: moved down by the column header height, shifted by the
	 * scroll value, and narrowed by the vertical bar's width when that bar is visible.
	 */
	public Rectangle getItemBounds(int i) {
		int rowHeight = createScrollPanel();

		ScrollPanel g = getScrollPanel();
		int headerHeight = g.getColumnHeader().getHeight();
		JScrollBar vertical = g.getVerticalBar();
		int verticalWidth = vertical.isVisible() ? vertical.getWidth() : 0;
		return new Rectangle(0, rowHeight * i + headerHeight - g.getVerticalValue(), g.getWidth() - verticalWidth,
				rowHeight);
	}

	public String getItemText(NamedItem item) {
		return StyledLabelUtil.toPlainText(item.createState());

	}

	protected ListRenderer<R> createRenderer() {
		return new ListRenderer<>(this);
	}

	public ListRenderer<R> getRenderer() {
		return (ListRenderer<R>) getAxisRenderer();
	}

	/**
	 * Returns 0 when getGraphics yields null, as it does while the component is not displayable.
	 * Otherwise it returns the widest item label, capped by MAX_WIDTH_RATIO unless the application
	 * is silent. The graphics object is disposed in finally.
	 */
	@Override
	protected int computeRowHeaderWidth() {
		Graphics g = getGraphics();
		if (g != null) {
			try {
				double width = 0;
				int size = listModel.getSize();
				for (int i = 0; i < size; i++) {
					NamedItem item = (NamedItem) listModel.getElementAt(i);
					width = Math.max(width, getRenderer().getLabelSize(item).width);
				}

				if (!FrontendApplication.getInstance().isSilent()) {
					return (int) Math.min(width, getSize().width * MAX_WIDTH_RATIO);
				}
				return (int) width;
			} finally {
				g.dispose();
			}
		}
		return 0;
	}

	protected int firstVisibleRow(Rectangle clip) {
		int rowHeight = createScrollPanel();
		return Math.max(clip.y / rowHeight, 0);
	}

	/**
	 * Goes two rows past the clip bottom so that partial rows are covered. For example, clip y=30
	 * and height 50 with a row height of 20 gives rows 1 to 5.
	 */
	protected int lastVisibleRow(Rectangle clip) {
		int rowHeight = createScrollPanel();
		return (clip.y + clip.height) / rowHeight + 2;
	}

	/**
	 * Each row is painted with the origin translated to its top, so paintRow and paintItem draw
	 * from y=0; the translation is undone at the end of every iteration. Rows below the last item
	 * still receive background, divider and drop indicator, but no item.
	 */
	@Override
	protected void paintContent(Graphics2D g, int minX, int maxX, List<Runnable> runques) {
		Rectangle clip = g.getClipBounds();
		int clipWidth = clip.width;
		int startX = clip.x;
		int rowHeight = createScrollPanel();

		int visibleRowStart = firstVisibleRow(clip);
		int visibleRowEnd = lastVisibleRow(clip);

		int maxItemX = Math.min(maxX, getContentMaxX());
		for (int i = visibleRowStart; i < visibleRowEnd; i++) {
			g.translate(0, i * rowHeight);

			boolean hasItem = i < listModel.getSize();
			NamedItem item = hasItem ? (NamedItem) listModel.getElementAt(i) : null;
			paintRow(g, i, clipWidth, startX, minX, maxX, hasItem, item != null && item.isSelected());
			if (item != null) {
				// widen the item's paint range by a scaled margin on both sides
				int ext = (int) (5.0 * getScaleFactor());
				paintItem(g, item, minX - ext, maxItemX + ext, runques);
			}
			if (isEntireViewSelected()) {
				paintMarkers(g, minX, maxX, rowHeight);
			}
			paintDropIndicator(i, startX, clipWidth, g);
			g.translate(0, -i * rowHeight);
		}
		super.paintContent(g, minX, maxX, runques);
	}

	/**
	 * Selected rows get the look-and-feel selection colour; otherwise odd rows get
	 * ALTERNATE_ROW_COLOR when alternating is on. Dividers sit two pixels above the row bottom:
	 * dark under items and lighter in empty rows.
	 */
	protected void paintRow(Graphics2D g, int rowIndex, int clipWidth, int startX, int minX, int maxX, boolean hasItem,
			boolean selected) {
		int rowHeight = createScrollPanel();
		if (isSelectionPainted() || hasItem) { /**
												 * Override this to disable painting the background of rows which
												 * don't contain any items
												 */
			// paint highlight rectangle if selected object
			if (selected) {
				fillRowBackground(startX, clipWidth, rowHeight, g, SwingUtils.getUiColor("List.selectionBackground"));
			} else if (isAlternating() && rowIndex % 2 == 1) {
				fillRowBackground(startX, clipWidth, rowHeight, g, ALTERNATE_ROW_COLOR);
			}

			if (!selected) {
				drawSelectionBars(g, minX, maxX, rowHeight);
			}

			// paint divider
			if (isRowDividerVisible()) {
				int y = rowHeight - 2;
				Color color = g.getColor();
				g.setColor(hasItem ? DARK_LINE_COLOR : LIGHT_LINE_COLOR);
				Line2D line = getScratchLine();
				line.setLine(startX, y, startX + clipWidth, y);
				g.draw(line);
				g.setColor(color);
			}
		}
	}

	protected boolean isSelectionPainted() {
		return true;
	}

	/**
	 * Reuses the single rowBounds rectangle instead of allocating one per row, and restores the
	 * previous colour.
	 */
	protected void fillRowBackground(int startX, int clipWidth, int rowHeight, Graphics2D g, Color color) {
		rowBounds.setRect(startX, 0, clipWidth, rowHeight);
		Color oldColor = g.getColor();
		g.setColor(color);
		g.fill(rowBounds);
		g.setColor(oldColor);
	}

	/**
	 * The label text is null when formatAt has nothing for the point; otherwise it is the default
	 * unit's label followed by the formatted value.
	 */
	@Override
	protected void onCursorSet(Point p) {
		String name = null;
		String s = formatAt(p);
		if (s != null) {
			name = getDefaultUnit().getLabel() + " " + s;
		}
		getDataModel().clearSelection().setLabelText(name);
	}

	/**
	 * Content height is never less than one row. For example, at a row height of 20, 0 items give
	 * 20 and 7 items give 140.
	 */
	public void updateSize() {
		int rowHeight = createScrollPanel();
		setContentHeight(Math.max(1, listModel.getSize()) * rowHeight);
		this.rowHeight = rowHeight;
		this.blockIncrement = this.rowHeight * 10;
	}

	public SelectableListView<F, ?, ?, ?> getOwner() {
		return (SelectableListView<F, ?, ?, ?>) super.getSettingsHolder();
	}

	/**
	 * Skipped when headless. The row header registers a move-action drag recognizer and a
	 * copy-action drop target.
	 */
	private void installDragAndDrop() {
		if (SwingUtils.isHeadless()) {
			return;
		}
		AxisSizer rowHeader = getScrollPanel().getRowHeader();

		Toolkit.getDefaultToolkit()
				.createDragGestureRecognizer(MouseDragGestureRecognizer.class, DragSource.getDefaultDragSource(),
						rowHeader, DRAG_ACTIONS, this::onDragGesture);
		new DropTarget(rowHeader, DnDConstants.ACTION_COPY, new DropTargetListener() {
			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				// Accepts only transfers that offer DragTransferable.FLAVOR, compared by identity;
				// the drop position is updated in either case.
				if (supportsFlavors(dtde.getCurrentDataFlavorsAsList())) {
					dtde.acceptDrag(dtde.getDropAction());
				} else {
					dtde.rejectDrag();
				}
				updateDropIndex(dtde);
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				if (!supportsFlavors(dtde.getCurrentDataFlavorsAsList())) {
					dtde.rejectDrag();
				}
				updateDropIndex(dtde);
			}

			@Override
			public void dropActionChanged(DropTargetDragEvent arg0) {
			}

			@Override
			public void dragExit(DropTargetEvent dte) {
				// Passing null clears dropIndex and repaints the row that was showing the
				// indicator.
				updateDropIndex((DropTargetDragEvent) null);
			}

			@Override
			public void drop(DropTargetDropEvent dtde) {
				// Only a local transfer of a row index is handled. The insertion index is
				// dropIndex, plus one when dropAfter is false: an indicator at row 2 gives 2 with
				// dropAfter true and 3 with it false.
				if (supportsFlavors(dtde.getCurrentDataFlavorsAsList()) && dtde.isLocalTransfer()) {
					try {
						Integer draggedIndex = (Integer) dtde.getTransferable()
								.getTransferData(DragTransferable.FLAVOR);
						int index = dropIndex;
						if (!dropAfter) {
							index += 1;
						}
						getOwner().moveItem(draggedIndex, index);
						dtde.dropComplete(true);
					} catch (Exception e) {
						e.printStackTrace();
						dtde.dropComplete(false);
					}
				} else {
					dtde.rejectDrop();
					dtde.dropComplete(false);
				}
				// Clears the indicator whether the drop succeeded or not.
				updateDropIndex((DropTargetDragEvent) null);
			}
		});
	}

	private boolean supportsFlavors(List<DataFlavor> currentDataFlavorsAsList) {
		return currentDataFlavorsAsList.stream().anyMatch(f -> f == DragTransferable.FLAVOR);
	}

	/**
	 * The y used here is the pointer's content y. In the upper half of any row except the first,
	 * the indicator moves to the bottom edge of the row above. In the upper half of row 0,
	 * dropAfter becomes true; lower halves keep the row with dropAfter false. For example, with a
	 * row height of 20, y=45 is row 2, and 45-40=5 is less than 10, so the result is dropIndex 1
	 * with dropAfter false.
	 */
	private void updateDropIndex(DropTargetDragEvent event) {
		Integer oldIndex = dropIndex;
		if (event == null) {
			dropIndex = null;
		} else {
			int y = event.getLocation().y;
			ScrollPanel scrollPanel = getScrollPanel();
			y += scrollPanel.getVerticalValue();
			dropIndex = dropIndexAt(event);
			if (dropIndex != null) {
				int rowHeight = createScrollPanel();
				// the indicator should be drawn directly above the item
				boolean above = y - (dropIndex * rowHeight) < rowHeight / 2;
				if (above && dropIndex > 0) {
					Integer before = dropIndex;
					dropIndex--;
					dropAfter = false;
				} else {
					dropAfter = above;
				}
			} else if (y <= 0) {
				dropIndex = 0;
				dropAfter = true;
			} else {
				dropIndex = getListModel().getSize() - 1;
				dropAfter = false;
			}
		}
		// Redraw drop indicator
		if (oldIndex != null && !ObjectUtil.equal(oldIndex, dropIndex)) {
			describeAt(oldIndex);
		}
		if (dropIndex != null) {
			describeAt(dropIndex);
		}
	}

	public void paintDropIndicator(int index, int minX, int maxX, Graphics2D g) {
		if (ObjectUtil.equal(dropIndex, index)) {
			if (dropAfter) {
				drawDropLine(1, minX, maxX, g);
			} else {
				drawDropLine(createScrollPanel() - 2, minX, maxX, g);
			}
		}
	}

	/**
	 * Restores the stroke and colour afterwards, so later row painting is unaffected.
	 */
	private void drawDropLine(int y, int minX, int maxX, Graphics2D g2) {
		Stroke oldStroke = g2.getStroke();
		Color oldColor = g2.getColor();

		g2.setColor(UIManager.getColor("Tree.dropCellBackground"));
		g2.setStroke(DROP_INDICATOR_STROKE);

		g2.drawLine(minX, y, minX + maxX, y);

		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
	}

	private Integer dropIndexAt(DropTargetDragEvent dtde) {
		Point point = dtde.getLocation();
		int row = updateCursor(point);
		if (row < 0) {
			return null;
		}
		return row;
	}

	/**
	 * A drag starts only when the origin is on an item, that row is fully visible, and the owner
	 * reports no hit-area hover. The drag image is the captured row, offset by half a row height,
	 * with the offset negated on macOS. dragOver feeds the owner's autoscroller, and dragDropEnd
	 * stops it.
	 */
	private void onDragGesture(DragGestureEvent event) {
		Point point = event.getDragOrigin();
		int row = updateCursor(point);
		if (row > -1 && isItemFullyVisible(row) && !getOwner().isDragAllowed()) {
			clearSingleInterval(true);
			int dragImageOffset = Util.isMacOS() ? -createScrollPanel() / 2 : createScrollPanel() / 2;
			event.startDrag(null, createDragImage(row), new Point(0, dragImageOffset),
					new DragTransferable(row), new DragSourceListener() {
						@Override
						public void dragEnter(DragSourceDragEvent event) {
						}

						@Override
						public void dragOver(DragSourceDragEvent event) {
							getOwner().getDragGesture().onDragOver(event);
						}

						@Override
						public void dropActionChanged(DragSourceDragEvent event) {
						}

						@Override
						public void dragExit(DragSourceEvent event) {
						}

						@Override
						public void dragDropEnd(DragSourceDropEvent event) {
							clearSingleInterval(false);
						}
					});
			describeAt(row);

		}
	}

	/**
	 * For example, with a row height of 20, a scroll of 30 and a viewport height of 100, row 2 (40
	 * to 60) is fully visible, while row 1 (20 to 40) is not.
	 */
	public boolean isItemFullyVisible(int row) {
		ScrollPanel scrollPanel = getScrollPanel();
		ScrollViewport viewport = scrollPanel.getViewport();
		int viewY = scrollPanel.getVerticalValue();
		int viewH = viewY + viewport.getHeight();
		int itemH = createScrollPanel();
		int itemY = itemH * row;
		return itemY >= viewY && itemY + itemH <= viewH;
	}

	private Image createDragImage(int index) {
		ScrollPanel graphicsPanel = getScrollPanel();
		return graphicsPanel.captureImage(getItemBounds(index));
	}

	public boolean isDragging2() {
		return dragging2;
	}

	/**
	 * Sets dragging2; clearing it also stops the owner's autoscrolling.
	 */
	private void clearSingleInterval(boolean b) {
		this.dragging2 = b;
		if (!b) {
			getOwner().getDragGesture().stopScrolling();
		}
	}

	@Override
	public ChartSettingsHolder getSettingsHolder() {
		return getOwner();
	}

	@Override
	protected ChartMargins createAxisRenderer() {
		return createRenderer();
	}

	@Override
	public PopupChartPanel getPopupPanel() {
		return getOwner();
	}
}
