/*
 * Scrolls a virtual view: a Viewport paints the scroll model at both scroll bar offsets, optional
 * row and column header views paint their models at one offset each, and up to four corner
 * components fill a 3 by 3 MigLayout grid around them. Bar ranges come from updateScrollBars,
 * which runs when the viewport is resized or shown; both bars' models share one change listener,
 * and scroll listeners are notified through fireScrollChanged. A bar is hidden when the view fits,
 * and the corners beside it are hidden with it. createSnapshot fixes the views to the full content
 * size for a moment to paint everything into one image.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ScrollPane extends JComponent implements SwingConstants {

  /**
   * Largest snapshot width in pixels; createSnapshot returns null for anything wider.
   */
  private static final int MAX_IMAGE_SIZE = 10000;

  private ScrollModel model;

  /**
   * Package-visible so the focus and drag helpers can reach it directly.
   */
  Viewport viewport;
  /**
   * Null when the matching header model is null; internal uses check for null, and the getters may
   * return it.
   */
  private RowHeader rowHeader;
  private ColumnHeader columnHeader;

  /**
   * When set, a bar scrolled to its end stays at the end after a resize; see configureBar.
   */
  private boolean keepHorizontalAtEnd;
  private boolean keepVerticalAtEnd;

  // corners
  private JComponent cornerTopLeft;
  /**
   * Any corner may be null; apart from the top-left, corners follow bar visibility: top-right with
   * the vertical bar, bottom-left with the horizontal bar, bottom-right only while both are shown.
   */
  private JComponent cornerTopRight;
  private JComponent cornerBottomLeft;
  private JComponent cornerBottomRight;

  private ScrollChangeListener scrollBarListener;

  /**
   * Bar values are the pixel offsets the viewport and headers paint at.
   */
  JScrollBar verticalBar;
  JScrollBar horizontalBar;
  boolean dirty;

  /**
   * Raw set of ScrollListener; adding the same listener twice keeps one entry.
   */
  private Set scrollListeners = new HashSet();

  public ScrollPane(ScrollModel model, HeaderModel rowHeaderModel,
      HeaderModel columnHeaderModel, JComponent topLeft, JComponent topRight,
      JComponent bottomLeft, JComponent bottomRight,
      boolean keepHorizontalAtEnd, boolean keepVerticalAtEnd) {
    this.model = model;
    this.viewport = new Viewport(model, this);
    // Tooltips are wired only when the model also implements TooltipProvider.
    registerTooltip(model, viewport);

    if (rowHeaderModel != null) {
      this.rowHeader = new RowHeader(rowHeaderModel, this);
      registerTooltip(rowHeaderModel, rowHeader);
    }

    if (columnHeaderModel != null) {
      this.columnHeader = new ColumnHeader(columnHeaderModel, this);
      registerTooltip(columnHeaderModel, columnHeader);
    }

    this.cornerTopLeft = topLeft;
    this.cornerTopRight = topRight;
    this.cornerBottomLeft = bottomLeft;
    this.cornerBottomRight = bottomRight;

    this.keepHorizontalAtEnd = keepHorizontalAtEnd;
    this.keepVerticalAtEnd = keepVerticalAtEnd;

    // Bars must exist before layout adds them and listeners attach to their models; the
    // updateScrollBars run inside returns early here because the viewport still has zero size.
    createScrollBars();
    layoutComponents();
    installListeners();
  }

  /**
   * Registers a listener to be called when scroll position changes.
   * 
   * @param listener
   */
  public void addScrollListener(ScrollListener listener) {
    scrollListeners.add(listener);
  }

  /**
   * Removes a registered listener.
   * 
   * @param listener
   */
  public void removeScrollListener(ScrollListener listener) {
    scrollListeners.remove(listener);
  }

  public void refresh() {
    // Bar ranges are updated first, then each existing view is refreshed.
    updateScrollBars();
    viewport.refresh();

    if (rowHeader != null)
      rowHeader.refresh();

    if (columnHeader != null)
      columnHeader.refresh();
  }

  public int getHorizontalValue() {
    return horizontalBar.getValue();
  }

  public int getVerticalValue() {
    return verticalBar.getValue();
  }

  public JScrollBar getVerticalBar() {
    return verticalBar;
  }

  public JScrollBar getHorizontalBar() {
    return horizontalBar;
  }

  public void scrollByUnits(JScrollBar bar, int direction, int units) {
    // direction is +1 or -1: -1 * 3 units * increment 20 = -60 pixels. JScrollBar.setValue clamps
    // the result to the bar's range.
    int increment = direction * units * bar.getUnitIncrement(direction);

    bar.setValue(bar.getValue() + increment);
  }

  public void scrollByBlocks(JScrollBar bar, int direction) {
    // One block in the given direction; the bar clamps the new value as in scrollByUnits.
    int increment = direction * bar.getBlockIncrement(direction);

    bar.setValue(bar.getValue() + increment);
  }

  /**
   * Returns the min size of the control.
   * 
   * @return hard-coded min
   */
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(100, 100);
  }

  private void createScrollBars() {
    verticalBar = new JScrollBar(JScrollBar.VERTICAL);
    horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
    // Hides bars on tracking axes before the first layout.
    hideUnusedBars();
  }

  final void updateScrollBars() {
    // Sizes come from the model (virtual pixels) and the viewport (screen pixels).
    Dimension viewSize = model.getViewSize();
    int pageHeight = viewSize.height;
    int pageWidth = viewSize.width;
    int height = viewport.getHeight();
    int width = viewport.getWidth();

    // Skips until everything has a positive size, as before the first layout, when the ranges
    // would mean nothing.
    if (pageHeight <= 0 || pageWidth <= 0 || height <= 0 || width <= 0)
      return;

    // An axis whose view tracks the viewport has nothing to scroll, so its bar is left alone.
    if (!model.isTrackingHeight())
      configureBar(verticalBar, pageHeight, height, keepVerticalAtEnd);

    if (!model.isTrackingWidth())
      configureBar(horizontalBar, pageWidth, width, keepHorizontalAtEnd);

    // Increments are read from the model again on every call, so model changes apply on the next
    // resize or refresh.
    verticalBar.setUnitIncrement(model.getUnitIncrement(VERTICAL));
    verticalBar.setBlockIncrement(model.getBlockIncrement(VERTICAL));
    horizontalBar.setUnitIncrement(model.getUnitIncrement(HORIZONTAL));
    horizontalBar.setBlockIncrement(model.getBlockIncrement(HORIZONTAL));
  }

  final void fireScrollChanged() {
    // Listeners are called in HashSet iteration order, which is unspecified.
    if (scrollListeners.size() == 0)
      return;

    for (Iterator i = scrollListeners.iterator(); i.hasNext();)
      ((ScrollListener) i.next()).onScrollChanged(this);
  }

  private void configureBar(JScrollBar bar, int pageSize, int viewPortSize,
      boolean keepAtEnd) {
    int value;
    boolean isAtEnd, hasRoom;

    // if the user is at the very end of the scroll bar, maintain that
    // relationship even after scrollpane changes size
    isAtEnd = keepAtEnd
        && (bar.getValue() + bar.getVisibleAmount()) >= (bar.getMaximum() - 1);
    // The bar is needed only when the virtual page is larger than the viewport.
    hasRoom = viewPortSize < pageSize;

    setBarVisible(bar, hasRoom);

    // Case example: page 800 at the end; after the viewport grows to 600 the value becomes 800 -
    // 600 = 200, keeping the end in view; with a viewport of 800 or more the bar hides and the
    // value resets to 0.
    if (!hasRoom)
      value = 0;
    else if (isAtEnd)
      value = pageSize - viewPortSize;
    else
      value = bar.getValue();

    // Applies value, extent (viewport size), minimum 0 and maximum (page size) in one call, with
    // adjusting false, so listeners see one final change.
    bar.getModel().setRangeProperties(value, viewPortSize, 0, pageSize, false);
  }

  private void setBarVisible(JScrollBar bar, boolean visible) {
    JComponent comp1, comp2;
    boolean isVisible;

    isVisible = bar.isVisible();

    // Corners change only when a bar's visibility actually flips.
    if (isVisible == visible)
      return;

    bar.setVisible(visible);

    if (bar == horizontalBar) {
      comp1 = cornerBottomLeft;
      comp2 = cornerBottomRight;
    } else if (bar == verticalBar) {
      comp1 = cornerTopRight;
      comp2 = cornerBottomRight;
    } else
      return;

    setComponentVisible(comp1, visible);
    // Bar visibility is already updated above, so the bottom-right check sees the new state of
    // this bar.
    setComponentVisible(comp2, visible && horizontalBar.isVisible()
        && verticalBar.isVisible());
  }

  private void setComponentVisible(JComponent component, boolean visible) {
    if (component == null)
      return;

    component.setVisible(visible);
  }

  private void layoutComponents() {
    MigLayout mig;

    // The middle column and row grow and the outer ones never shrink; hidemode 2 gives hidden
    // components zero size, so hidden bars and corners collapse their cells.
    mig = new MigLayout("insets 0, gap 0, hidemode 2",
        "[shrink 0, fill][grow, fill][shrink 0, fill]", "[shrink 0, fill][grow, fill][shrink 0, fill]");
    setLayout(mig);

    if (cornerTopLeft != null)
      addCorner(cornerTopLeft, HorizontalAlign.LEFT, Alignment.TOP);
    if (cornerTopRight != null)
      addCorner(cornerTopRight, HorizontalAlign.RIGHT, Alignment.TOP);
    if (cornerBottomLeft != null)
      addCorner(cornerBottomLeft, HorizontalAlign.LEFT, Alignment.BOTTOM);
    if (cornerBottomRight != null)
      addCorner(cornerBottomRight, HorizontalAlign.RIGHT, Alignment.BOTTOM);

    if (rowHeader != null)
      addCell(rowHeader, HorizontalAlign.LEFT, Alignment.CENTER);

    if (columnHeader != null)
      addCell(columnHeader, HorizontalAlign.CENTER, Alignment.TOP);

    // Bars go in the right column and the bottom cell; rows come from Alignment's ordinal.
    addCell(verticalBar, HorizontalAlign.RIGHT, Alignment.CENTER);
    addCell(horizontalBar, HorizontalAlign.CENTER, Alignment.BOTTOM);
    // Added last, in the centre cell.
    addViewport(viewport);
  }

  private void installListeners() {
    viewport.addComponentListener(new ResizeListener(this));
    // Clicks focus the viewport, which the ancestor input map below needs in order to fire.
    viewport.addMouseListener(new ClickFocusListener(this));

    scrollBarListener = new ScrollChangeListener(this);
    horizontalBar.getModel().addChangeListener(scrollBarListener);
    verticalBar.getModel().addChangeListener(scrollBarListener);

    // make the scroll bars unfocusable and add mouse wheel scrolling
    ScrollBarHelper.configureScrollBars(this);

    // Key bindings come from the look and feel and fire while a descendant such as the viewport
    // has focus; they resolve only through action names present in createActionMap.
    setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, (InputMap) UIManager.get("ScrollPane.ancestorInputMap"));
    setActionMap(createActionMap());
  }

  private void addCorner(JComponent corner, HorizontalAlign horizontalAlign,
      Alignment vertAlign) {
    if (corner == null)
      return;

    add(corner, cellConstraint(horizontalAlign, vertAlign));
  }

  private String cellConstraint(HorizontalAlign horizontalAlign,
      Alignment vertAlign) {
    // Column from HorizontalAlign's ordinal, row from Alignment's: RIGHT gives "cell 2 <row>".
    return "cell " + horizontalAlign.ordinal() + " " + vertAlign.ordinal();
  }

  private void addCell(JComponent comp, HorizontalAlign horizontalAlign,
      Alignment vertAlign) {
    if (comp == null)
      return;

    add(comp, cellConstraint(horizontalAlign, vertAlign));
  }

  private void addViewport(BufferedView vp) {
    // Keeps the viewport at least 20 by 20 pixels when the pane is squeezed.
    add(vp, cellConstraint(HorizontalAlign.CENTER, Alignment.CENTER) + ", wmin 20, hmin 20");
  }

  /**
   * Repaints the viewport and the headers.
   */
  final void repaintAll() {
    viewport.repaint();

    if (rowHeader != null)
      rowHeader.repaint();

    if (columnHeader != null)
      columnHeader.repaint();
  }

  /**
   * Returns the scroll location as the horizontal and vertical scroll bar
   * values.
   * 
   * @return Point
   */
  public Point getScrollPosition() {
    return new Point(horizontalBar.getValue(), verticalBar.getValue());
  }

  /**
   * Returns the view port.
   * 
   * @return Viewport
   */
  public Viewport getViewport() {
    return viewport;
  }

  /**
   * Returns the row header.
   * 
   * @return RowHeader
   */
  public RowHeader getRowHeader() {
    return rowHeader;
  }

  /**
   * Returns the column header.
   * 
   * @return ColumnHeader
   */
  public ColumnHeader getColumnHeader() {
    return columnHeader;
  }

  /**
   * Hides a scroll bar if the model tracks the width or height of the
   * viewport, then updates the scroll bars.
   */
  public void hideUnusedBars() {
    if (model.isTrackingHeight()) {
      // A tracking axis never scrolls, so its bar hides and its value resets to 0.
      setBarVisible(verticalBar, false);
      verticalBar.setValue(0);
    }

    if (model.isTrackingWidth()) {
      setBarVisible(horizontalBar, false);
      horizontalBar.setValue(0);
    }

    updateScrollBars();
  }

  /**
   * Scrolls to the end by setting the visible scroll bars to their maximum.
   */
  public void scrollToEnd() {
    if (verticalBar.isVisible())
      verticalBar.setValue(verticalBar.getMaximum());

    if (horizontalBar.isVisible())
      horizontalBar.setValue(horizontalBar.getMaximum());
  }

  /**
   * Marks the pane as dirty.
   */
  public void markDirty() {
    dirty = true;
  }

  public void scrollToLeft() {
    horizontalBar.setValue(0);
    // update the offsets even if the value did not change
    revalidateAll();
  }

  public void scrollToTop() {
    verticalBar.setValue(0);
    revalidateAll();
  }

  private void revalidateAll() {
    // Each view re-reads its offset from the bars.
    viewport.updateOffset();
    if (rowHeader != null)
      rowHeader.updateOffset();

    if (columnHeader != null)
      columnHeader.updateOffset();
  }

  private ActionMap createActionMap() {
    ActionMap actionMap;

    actionMap = new ActionMap();
    // Action names follow those used by the look and feel's scroll pane input map, with one
    // ScrollAction for each arrow, Home and End binding.
    actionMap.put("scrollUp", new ScrollAction(this, KeyEvent.VK_UP, true));
    actionMap.put("scrollDown", new ScrollAction(this, KeyEvent.VK_DOWN, true));
    actionMap.put("unitScrollUp", new ScrollAction(this, KeyEvent.VK_UP, false));
    actionMap.put("unitScrollDown", new ScrollAction(this, KeyEvent.VK_DOWN, false));
    actionMap.put("scrollLeft", new ScrollAction(this, KeyEvent.VK_LEFT, true));
    actionMap.put("scrollRight", new ScrollAction(this, KeyEvent.VK_RIGHT, true));
    actionMap.put("unitScrollRight", new ScrollAction(this, KeyEvent.VK_RIGHT, false));
    actionMap.put("unitScrollLeft", new ScrollAction(this, KeyEvent.VK_LEFT, false));
    actionMap.put("scrollHome", new ScrollAction(this, KeyEvent.VK_HOME, false));
    actionMap.put("scrollEnd", new ScrollAction(this, KeyEvent.VK_END, false));

    return actionMap;
  }

  /**
   * Creates a buffered image of the whole content. It creates its own
   * graphics buffer and paints the top left corner, the headers and the
   * viewport to it. Returns null if the image would be too wide.
   * 
   * @return BufferedImage
   */
  public BufferedImage createSnapshot() {
    BufferedImage image;
    Graphics2D g2d;
    Graphics g;
    Dimension size;
    int rowHeaderHeight, columnHeaderWidth;
    int verticalBarWidth, horizontalBarHeight;
    int imageWidth, imageHeight, viewportWidth, viewportHeight;
    AffineTransform transform;

    size = ((ScrollModel) viewport.getRenderer()).getViewSize();
    // Despite their names, rowHeaderHeight is the column header's height (the top band) and
    // columnHeaderWidth is the row header's width (the left band).
    rowHeaderHeight = columnHeader == null ? 0 : columnHeader.getSize().height;
    columnHeaderWidth = rowHeader == null ? 0 : rowHeader.getSize().width;
    verticalBarWidth = verticalBar.isVisible() ? verticalBar.getWidth() : 0;
    horizontalBarHeight = horizontalBar.isVisible() ? horizontalBar.getHeight()
        : 0;
    // The image covers the full content or the visible pane, whichever is larger: pane width 600,
    // vertical bar 15, content 800, left band 30 gives max(585, 830) = 830.
    imageWidth = Math.max(getWidth() - verticalBarWidth, size.width + columnHeaderWidth);
    imageHeight = Math.max(getHeight() - horizontalBarHeight, size.height + rowHeaderHeight);
    viewportWidth = imageWidth - columnHeaderWidth;
    viewportHeight = imageHeight - rowHeaderHeight;

    // images wider than MAX_IMAGE_SIZE are not created
    if (imageWidth > MAX_IMAGE_SIZE)
      return null;

    // size the views to the full image
    resizeComponents(viewportWidth, viewportHeight);

    // in headless mode, lay out the top left corner and the pane first
    if (GraphicsEnvironment.isHeadless()) {
      if (cornerTopLeft != null)
        cornerTopLeft.validate();

      invalidate();
      validate();
    }

    image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    g2d = (Graphics2D) image.getGraphics();
    // getGraphics returns null while the pane is not displayable, so colour and font then come
    // from the component's own properties.
    g = getGraphics();
    if (g != null) {
      g2d.setColor(g.getColor());
      g2d.setFont(g.getFont());
    } else {
      g2d.setColor(getForeground());
      g2d.setFont(getFont());
    }

    // paint the top left corner first
    if (cornerTopLeft != null) {
      // Each layer saves the transform, moves to its band, clips to its own size, paints and
      // restores the transform; the next setClip replaces the clip.
      transform = g2d.getTransform();
      g2d.setClip(0, 0, cornerTopLeft.getWidth(), cornerTopLeft.getHeight());
      cornerTopLeft.paint(g2d);
      g2d.setTransform(transform);
    }

    if (columnHeader != null) {
      transform = g2d.getTransform();
      // The column header starts right of the left band.
      g2d.translate(columnHeaderWidth, 0);
      g2d.setClip(0, 0, columnHeader.getWidth(), columnHeader.getHeight());
      columnHeader.paintContent(g2d);
      g2d.setTransform(transform);
    }

    if (rowHeader != null) {
      transform = g2d.getTransform();
      // The row header starts below the top band.
      g2d.translate(0, rowHeaderHeight);
      g2d.setClip(0, 0, rowHeader.getWidth(), rowHeader.getHeight());
      rowHeader.paintContent(g2d);
      g2d.setTransform(transform);
    }

    // the main viewport 
    g2d.translate(columnHeaderWidth, rowHeaderHeight);
    g2d.setClip(0, 0, viewportWidth, viewportHeight);
    viewport.paintContent(g2d);

    g2d.dispose();
    // Resets the fixed sizes, so normal layout applies again.
    resizeComponents(0, 0);

    return image;
  }

  private void resizeComponents(int width, int height) {
    // The column header shares the viewport's width and the row header its height, so headers line
    // up with the content.
    viewport.setFixedWidth(width);
    viewport.setFixedHeight(height);
    if (columnHeader != null)
      columnHeader.setFixedWidth(width);
    if (rowHeader != null)
      rowHeader.setFixedHeight(height);
  }

  private void registerTooltip(Painter painter, BufferedView view) {
    ToolTipManager ttMgr;
    TooltipProvider tooltipProvider;

    if (painter instanceof TooltipProvider) {
      ttMgr = ToolTipManager.sharedInstance();
      tooltipProvider = (TooltipProvider) painter;
      view.setTooltipProvider(tooltipProvider);
      // Registering with the shared ToolTipManager makes Swing ask the view for tooltip text on
      // hover.
      ttMgr.registerComponent(view);
    }
  }

}
