/*
 * Lays out a content view, optional row and column headers, two scroll bars and up to four corner
 * components in a 3x3 grid, where the content view takes all extra space. The scroll bar models
 * drive everything. Their ranges come from the painter's content size measured against the view
 * size. Any change to either model repaints the views and notifies scroll listeners, unless
 * updates were suppressed for that one change. Keys, the mouse wheel and the public scroll methods
 * all work only by moving bar values. snapshot renders the whole content, not just the visible
 * part, by fixing the view sizes for a while.
 */
package com.nortatec;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * scroll panel with a buffered content view, optional row and column headers
 * and optional corner components
 */
public class ScrollPanel extends JComponent implements SwingConstants
{
  /**
   * Largest snapshot width in pixels; wider content makes snapshot return null.
   */
  private static final int MAX_SNAPSHOT_SIZE = 10000;
  private SizedView content;
  private ContentView viewport;

  private RowHeaderView rowHeader;
  private ColumnHeaderView columnHeader;

  /**
   * Constructor flags that keep a bar at its end when the content size changes. They are separate
   * from the painter's own fit flags, which stretch the content to the view instead.
   */
  private boolean fitWidth;
  private boolean fitHeight;

  private JComponent topLeft;
  private JComponent topRight;

  private JComponent bottomLeft;
  private JComponent bottomRight;

  private JScrollBar verticalBar;
  private JScrollBar horizontalBar;

  private ScrollChangeListener changeListener;
  /**
   * When set, the next bar model change skips repaint and listener notification; the change
   * listener clears it after that change.
   */
  private boolean updatesSuppressed;

  /**
   * A set, so adding a listener twice keeps one entry, and the notification order is not defined.
   */
  private Set<ScrollListener> listeners = new HashSet<ScrollListener>();

  public ScrollPanel(SizedView content,
                     PreferredSizePainter rowHeaderPainter,
                     PreferredSizePainter columnHeaderPainter,
                     JComponent topLeft,
                     JComponent topRight,
                     JComponent bottomLeft,
                     JComponent bottomRight,
                     boolean fitWidth,
                     boolean fitHeight)
  {
    this.content = content;
    viewport = new ContentView(content, this);
    // A view gets tooltips only when its painter also implements TooltipProvider.
    registerTooltips(content, viewport);

    if(rowHeaderPainter != null)
    {
      rowHeader = new RowHeaderView(rowHeaderPainter, this);
      registerTooltips(rowHeaderPainter, rowHeader);
    }

    if(columnHeaderPainter != null)
    {
      columnHeader =  new ColumnHeaderView(columnHeaderPainter, this);
      registerTooltips(columnHeaderPainter, columnHeader);
    }
    
    this.topLeft = topLeft;
    this.topRight = topRight;
    this.bottomLeft = bottomLeft;
    this.bottomRight = bottomRight;

    this.fitWidth = fitWidth;
    this.fitHeight = fitHeight;

    // The bars must exist before layout adds them and before listeners attach to their models. The
    // viewport has no size yet, so the range update inside resetBars returns early and the real
    // ranges arrive with the first resize.
    createBars();
    layoutComponents();
    installListeners();
  }

  public void addScrollListener(ScrollListener listener)
  {
    listeners.add(listener);
  }

  public void removeScrollListener(ScrollListener listener)
  {
    listeners.remove(listener);
  }

  public void refreshAll()
  {
    // Ranges are refreshed first because a changed content size can move the bar values that the
    // views read while redrawing.
    updateBars();
    viewport.refreshBuffer();

    if(rowHeader != null)
    {
      rowHeader.refreshBuffer();
    }
    if(columnHeader != null)
    {
      columnHeader.refreshBuffer();
    }
  }

  public int getHorizontalValue()
  {
    return horizontalBar.getValue();
  }

  public int getVerticalValue()
  {
    return verticalBar.getValue();
  }

  public JScrollBar getVerticalBar()
  {
    return verticalBar;
  }

  public JScrollBar getHorizontalBar()
  {
    return horizontalBar;
  }

  public void scrollByUnits(JScrollBar scrollBar, int direction, int units)
  {
    // Example: direction -1, 3 units and unit increment 16 give -48. The bar model keeps the new
    // value within its range.
    int increment = direction * units * scrollBar.getUnitIncrement(direction);
    scrollBar.setValue(scrollBar.getValue() + increment);
  }

  public void scrollByBlocks(JScrollBar scrollBar, int direction)
  {
    int increment = direction * scrollBar.getBlockIncrement(direction);
    scrollBar.setValue(scrollBar.getValue() + increment);
  }
  
  // private methods

  private void createBars()
  {
    verticalBar = new JScrollBar(JScrollBar.VERTICAL);
    horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
    resetBars();
  }

  private void updateBars()
  {
    Dimension size = content.getContentSize();
    int pw = size.height, pc = size.width;
    int vw = viewport.getHeight(), vc = viewport.getWidth();

    // Nothing is set while the content or the view has no area, such as before the first layout.
    if(pw <= 0 || pc <= 0 || vw <= 0 || vc <= 0)
    {
      return;
    }  

    // An axis the painter fits to the view never scrolls; resetBars hid and zeroed its bar.
    if(! content.isFitHeight())
    {
      setBarRange(verticalBar, pw, vw, fitHeight);
    }  
    if(! content.isFitWidth())
    {
      setBarRange(horizontalBar, pc, vc, fitWidth);
    }
    
    // Increments are read from the painter on every call, so they follow changes in the content.
    verticalBar.setUnitIncrement(content.getScrollUnit(VERTICAL));
    verticalBar.setBlockIncrement(content.getBlockUnit(VERTICAL));
    horizontalBar.setUnitIncrement(content.getScrollUnit(HORIZONTAL));
    horizontalBar.setBlockIncrement(content.getBlockUnit(HORIZONTAL));
  }

  private void notifyListeners()
  {
    if(listeners.size() == 0)
    {
      return;
    }  

    for(ScrollListener listener : listeners)
    {
      listener.scrollChanged(this);
    }  
  }

  /**
   * Extent is the view size and maximum the content size, so the value runs from 0 to size minus
   * view. The bar is shown only while the content exceeds the view.
   */
  private void setBarRange(JScrollBar bar, int size, int view, boolean fit)
  {
    // a bar that was at its end stays at the end when the range changes
    boolean end = fit && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 1;
    int value = 0;
    int extent = view;
    int maximum = size;

    // Example: a bar at value 600 with extent 400 and maximum 1000 counts as at the end. With fit
    // set and the content grown to 1200, the new value is 1200 - 400 = 800; otherwise it stays
    // 600.
    boolean scrolling = view < size;
    setBarVisible(bar, scrolling);

    if(! scrolling)
    {
      // Content no larger than the view hides the bar and resets it to 0.
      value = 0;
    }  
    else
    {
      if(end)
      {
        value = size - view;
      }
      else
      {
        value = bar.getValue();
      }  
    }
    // One call sets value, extent and range together, so the model applies them as a unit and
    // fires one change event.
    bar.getModel().setRangeProperties(value, extent, 0, maximum, false);
  }

  private void setBarVisible(JScrollBar bar, boolean visible)
  {
    // Returns early when visibility is unchanged, so corner components change only on a real
    // switch.
    if(bar.isVisible() == visible)
    {
      return;
    }  

    bar.setVisible(visible);

    // The horizontal bar controls the bottom-left corner and the vertical bar the top-right one.
    // The bottom-right corner shows only while both bars are visible.
    if(bar == horizontalBar)
    {
      setComponentVisible(bottomLeft, visible);
      setComponentVisible(bottomRight, visible && verticalBar.isVisible());
    }
    else if(bar == verticalBar)
    {
      setComponentVisible(topRight, visible);
      setComponentVisible(bottomRight, visible && horizontalBar.isVisible());
    }

  }

  private void setComponentVisible(JComponent component, boolean visible)
  {
    if(component == null)
    {
      return;
    }
    component.setVisible(visible);
  }
  
  /**
   * Row 0 holds the top corners and the column header, row 1 the row header, viewport and vertical
   * bar, and row 2 the bottom corners and horizontal bar. Only the center row and column get
   * weight, so headers, bars and corners keep their preferred thickness.
   */
  private void layoutComponents()
  {
    setLayout(new GridBagLayout());
    // GridBagLayout stores a copy of the constraints on each add, so one object serves every cell.
    GridBagConstraints g = new GridBagConstraints();

    if(topLeft != null)
      addCell(topLeft, 1, 2, g);
    if(topRight != null)
      addCell(topRight, 1, 4, g);
    if(bottomLeft != null)
      addCell(bottomLeft, 3, 2, g);
    if(bottomRight != null)
      addCell(bottomRight, 3, 4, g);
    if(rowHeader != null)
      addSpanningCell(rowHeader, VERTICAL, 2, g);
    if(columnHeader != null)
      addSpanningCell(columnHeader, HORIZONTAL, 1, g);
    addSpanningCell(verticalBar, VERTICAL, 4, g);
    addSpanningCell(horizontalBar, HORIZONTAL, 3, g);
    addViewport(viewport, g);
  }

  private void installListeners()
  {
    // A resize or show of the viewport recomputes the bar ranges, since every range depends on the
    // view size.
    viewport.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        onLayoutChange(ScrollPanel.this);
      }

      public void componentShown(ComponentEvent e)
      {
        onLayoutChange(ScrollPanel.this);
      }
    });

    // A click gives the content view keyboard focus, so the ancestor scroll key bindings apply.
    viewport.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        viewportOf(ScrollPanel.this).requestFocus();
      }
    });

    // Both bar models share one listener, so a change on either axis repaints all views.
    changeListener = new ScrollChangeListener();
    horizontalBar.getModel().addChangeListener(changeListener);
    verticalBar.getModel().addChangeListener(changeListener);

    ScrollWheelSupport.install(this);
    // Key bindings come from the look and feel's scroll pane map and are active while a descendant
    // such as the viewport has focus. Their action names match the keys in createActionMap.
    setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, (InputMap)UIManager.get("ScrollPane.ancestorInputMap"));
    setActionMap(createActionMap());
  }
  
  private void addCell(JComponent body, int x, int y, GridBagConstraints g)
  {
    if(body == null)
      return;
    // The x code picks the row and the y code the column, so addCell(topLeft, 1, 2) lands in row
    // 0, column 0.
    g.gridx = gridColumn(y);
    g.gridy = gridRow(x);
    g.weightx = 0;
    g.weighty = 0;
    g.fill = GridBagConstraints.BOTH;
    add(body, g);
  }

  /**
   * Maps the layout codes 0, 1 and 3 to grid rows 1, 0 and 2; any other code throws.
   */
  private int gridRow(int x)
  {
    switch(x)
    {
      case 0:
        return 1;
      case 1:
        return 0;
      case 3:
        return 2;
      default:
        return invalidIndex(x);
    }
  }

  /**
   * Maps the codes 0, 2 and 4 to grid columns 1, 0 and 2; any other code throws.
   */
  private int gridColumn(int y)
  {
    switch(y)
    {
      case 0:
        return 1;
      case 2:
        return 0;
      case 4:
        return 2;
      default:
        return invalidIndex(y);
    }
  }

  private void addSpanningCell(JComponent body, int orientation, int pos, GridBagConstraints g)
  {
    if(body == null)
      return;

    // A horizontal piece sits in the center column, in the row given by pos, and stretches in
    // width. A vertical piece sits in the center row, in the column given by pos, and stretches in
    // height.
    if(orientation == HORIZONTAL)
    {
      g.gridx = gridColumn(0);
      g.gridy = gridRow(pos);
      g.weightx = 1;
      g.weighty = 0;
    }
    else if(orientation == VERTICAL)
    {
      g.gridx = gridColumn(pos);
      g.gridy = gridRow(0);
      g.weightx = 0;
      g.weighty = 1;
    }
    else
    {
      // This call throws, so add is never reached for an unknown orientation.
      invalidIndex(orientation);
    }
    g.fill = GridBagConstraints.BOTH;
    add(body, g);
  }

  private void addViewport(ViewComponent port, GridBagConstraints g)
  {
    g.gridx = gridColumn(0);
    g.gridy = gridRow(0);
    // The viewport alone has weight on both axes, so it absorbs all extra space.
    g.weightx = 1;
    g.weighty = 1;
    g.fill = GridBagConstraints.BOTH;
    add(port, g);
  }

  private void repaintAll()
  {
    viewport.repaint();
    if(rowHeader != null){ rowHeader.repaint();}
    if(columnHeader != null){ columnHeader.repaint();}
  }

  /**
   * Declared as int so the mapping switches can use it in a return; it always throws.
   */
  private int invalidIndex(int x)
  {
    throw new RuntimeException(new StringBuffer("invalid constant: ").append(x).toString());
  }


  /**
   * The view position is the two bar values, in content coordinates.
   */
  public Point getViewPosition()
  {
    return new Point(horizontalBar.getValue(), verticalBar.getValue());
  }

  public ContentView getViewport()
  {
    return viewport;
  }

  public RowHeaderView getRowHeader()
  {
    return rowHeader;
  }
  
  public ColumnHeaderView getColumnHeader()
  {
    return columnHeader;
  }

  /**
   * Hides and zeroes the bar on each axis the painter fits, then recomputes the ranges for the
   * rest.
   */
  public void resetBars()
  {
    if(content.isFitHeight())
    {
      setBarVisible(verticalBar, false);
      verticalBar.setValue(0);
    }
    
    if(content.isFitWidth())
    {
      setBarVisible(horizontalBar, false);
      horizontalBar.setValue(0);
    }  
    updateBars();
  }  
  
  public void scrollToEnd()
  {
    // The bar model clamps the maximum to maximum minus extent, which is the last position.
    if(verticalBar.isVisible())
      verticalBar.setValue(verticalBar.getMaximum());
    if(horizontalBar.isVisible())
      horizontalBar.setValue(horizontalBar.getMaximum());
  }

  public void suppressUpdates()
  {
    // Only the next bar model change is affected; the change listener clears the flag after it.
    updatesSuppressed = true;
  }

  private ActionMap createActionMap()
  {
    ActionMap am = new ActionMap();
    // The boolean selects block steps when true and single unit steps when false, so the plain
    // scroll actions move by blocks and the unit actions by one unit.
    am.put("scrollUp", new ScrollAction(KeyEvent.VK_UP, true));
    am.put("scrollDown", new ScrollAction(KeyEvent.VK_DOWN, true));
    am.put("unitScrollUp", new ScrollAction(KeyEvent.VK_UP, false));
    am.put("unitScrollDown", new ScrollAction(KeyEvent.VK_DOWN, false));

    am.put("scrollLeft", new ScrollAction(KeyEvent.VK_LEFT, true));
    am.put("scrollRight", new ScrollAction(KeyEvent.VK_RIGHT, true));
    am.put("unitScrollRight", new ScrollAction(KeyEvent.VK_RIGHT, false));
    am.put("unitScrollLeft", new ScrollAction(KeyEvent.VK_LEFT, false));

    am.put("scrollHome", new ScrollAction(KeyEvent.VK_HOME, false));
    am.put("scrollEnd", new ScrollAction(KeyEvent.VK_END, false));
    return am;
  }

  /**
   * Example: an 800x600 panel with a 15-pixel vertical bar, no horizontal bar, content 1200x500, a
   * 50-wide row header and a 20-high column header gives a 1250x600 image with a 1200x580 content
   * area.
   */
  public BufferedImage snapshot()
  {
    Dimension size = ((SizedView)viewport.getPainter()).getContentSize();
    int ch = columnHeader == null ? 0 : columnHeader.getSize().height;
    int rw = rowHeader == null ? 0 : rowHeader.getSize().width;
    
    int vw = verticalBar.isVisible() ? verticalBar.getWidth() : 0;
    int hh = horizontalBar.isVisible() ? horizontalBar.getHeight() : 0;
    
    int width = Math.max(getWidth() - vw, size.width + rw);
    int height = Math.max(getHeight() - hh, size.height + ch);
    int vpWidth = width - rw;
    int vrHeight = height - ch;

    // A snapshot that is too wide returns null before any view size changes.
    if(width > MAX_SNAPSHOT_SIZE)
    {
      return null;
    }
    // Fixed sizes make the views report the full content area while painting, instead of their
    // on-screen size.
    setViewportSize(vpWidth, vrHeight);
    
    if(GraphicsEnvironment.isHeadless())
    {
      // without a display, lay out the components before painting them
      if(topLeft != null) topLeft.validate();
      invalidate();
      validate();
    }
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    Graphics2D g = (Graphics2D)image.getGraphics();
    Graphics gfx = getGraphics();

    // Color and font come from the panel's on-screen graphics when there is one, else from its
    // foreground and font.
    if(gfx != null)
    {
      g.setColor(gfx.getColor());
      g.setFont(gfx.getFont());
    }
    else
    {
      g.setColor(getForeground());
      g.setFont(getFont());
    }

    if(topLeft != null)
    {
      // Each piece gets its own translation and clip, and the transform is restored afterwards, so
      // pieces do not shift each other.
      AffineTransform trans = g.getTransform();
      g.setClip(0, 0, topLeft.getWidth(), topLeft.getHeight());
      topLeft.paint(g);
      g.setTransform(trans);
    }

    if(columnHeader != null)
    {
      AffineTransform trans = g.getTransform();
      g.translate(rw, 0);
      g.setClip(0, 0, columnHeader.getWidth(), columnHeader.getHeight());
      // paintContent draws straight from the painter, without the buffer or a scroll offset, so
      // the header starts at content position 0.
      columnHeader.paintContent(g);
      g.setTransform(trans);
    }

    if(rowHeader != null)
    {
      AffineTransform trans = g.getTransform();
      g.translate(0, ch);
      g.setClip(0, 0, rowHeader.getWidth(), rowHeader.getHeight());
      rowHeader.paintContent(g);
      g.setTransform(trans);
    }

    // The content goes to the right of the row header and below the column header.
    g.translate(rw, ch);
    g.setClip(0, 0, vpWidth, vrHeight);
    viewport.paintContent(g);
    g.dispose();
    // Zero turns the fixed sizes off, so the views report their real size again.
    setViewportSize(0, 0);
    return image;
  }

  /**
   * The column header matches the content width and the row header its height; their other
   * dimension keeps its real size.
   */
  private void setViewportSize(int width, int height)
  {
    viewport.setFixedWidth(width);
    viewport.setFixedHeight(height);
    if(columnHeader != null) columnHeader.setFixedWidth(width);
    if(rowHeader != null) rowHeader.setFixedHeight(height);
  }

  private void registerTooltips(Painter painter, ViewComponent component)
  {
	if(painter instanceof TooltipProvider)
	{
	  ToolTipManager mgr = ToolTipManager.sharedInstance();
      component.setTooltipProvider((TooltipProvider)painter);
      mgr.registerComponent(component);
	}      
  }

  // static methods
  
  static void onLayoutChange(ScrollPanel scrollPanel)
  {
    scrollPanel.updateBars();
  }

  static ContentView viewportOf(ScrollPanel scrollPanel)
  {
    return scrollPanel.viewport;
  }

  static boolean areUpdatesSuppressed(ScrollPanel scrollPanel)
  {
    return scrollPanel.updatesSuppressed;
  }

  static void repaintAllOf(ScrollPanel scrollPanel)
  {
    scrollPanel.repaintAll();
  }

  static void notifyListenersOf(ScrollPanel scrollPanel)
  {
    scrollPanel.notifyListeners();
  }

  static boolean setUpdatesSuppressed(ScrollPanel scrollPanel, boolean value)
  {
    return scrollPanel.updatesSuppressed = value;
  }

  static JScrollBar horizontalBarOf(ScrollPanel scrollPanel)
  {
    return scrollPanel.horizontalBar;
  }

  static JScrollBar verticalBarOf(ScrollPanel scrollPanel)
  {
    return scrollPanel.verticalBar;
  }

  // classes
  
  private class ScrollAction extends AbstractAction
  {
    private int keyCode;
    private boolean unitStep;

    public ScrollAction(int keyCode, boolean unitStep)
    {
      this.keyCode = keyCode;
      this.unitStep = unitStep;
    }

    public void actionPerformed(ActionEvent e)
    {
      switch(keyCode)
      {
        case KeyEvent.VK_UP:
          scrollBar(verticalBarOf(ScrollPanel.this), -1, unitStep);
          break;
        case KeyEvent.VK_DOWN:
          scrollBar(verticalBarOf(ScrollPanel.this), 1, unitStep);
          break;
        case KeyEvent.VK_LEFT:
          scrollBar(horizontalBarOf(ScrollPanel.this), -1, unitStep);
          break;
        case KeyEvent.VK_RIGHT:
          scrollBar(horizontalBarOf(ScrollPanel.this), 1, unitStep);
          break;
        case KeyEvent.VK_HOME:
         setBarValue(verticalBarOf(ScrollPanel.this), 0);
         setBarValue(horizontalBarOf(ScrollPanel.this), 0);
         break;
        case KeyEvent.VK_END:
         setBarValue(verticalBarOf(ScrollPanel.this), verticalBarOf(ScrollPanel.this).getMaximum());
         setBarValue(horizontalBarOf(ScrollPanel.this), horizontalBarOf(ScrollPanel.this).getMaximum());
         break;
      }
    }

    private void scrollBar(JScrollBar bar, int orientation, boolean unit)
    {
      // Hidden bars are skipped, so keys never move an axis whose content fits the view.
      if(! bar.isVisible())
        return;

      // True moves one block and false moves one unit.
      if(unit)
      {
        scrollByBlocks(bar, orientation);
      }
      else
      {
        scrollByUnits(bar, orientation, 1);
      }
    }

    private void setBarValue(JScrollBar bar, int value)
    {
      if(! bar.isVisible())
        return;
      bar.setValue(value);
    }
  }

  private class ScrollChangeListener implements ChangeListener
  {
    public void stateChanged(ChangeEvent e)
    {
      // A suppressed change skips repaint and notification once. The flag is cleared after every
      // change, so suppression never covers more than one event.
      if(! areUpdatesSuppressed(ScrollPanel.this))
      {
        repaintAllOf(ScrollPanel.this);
        notifyListenersOf(ScrollPanel.this);
      }
      setUpdatesSuppressed(ScrollPanel.this, false);
    }
  }
}
