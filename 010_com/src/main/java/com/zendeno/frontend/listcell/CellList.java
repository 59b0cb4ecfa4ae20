/*
 * Keeps a RolloverList over the visible part of a CellListView's zoom viewport. Resizes of the
 * viewport panel and scroll bar moves re-run updateBounds. Mouse enter, exit and move events on
 * the panel are re-sent to this list with the scroll offset added. The inner renderer only sets a
 * background and delegates size and painting to the list view's StyledCellRenderer, using the item
 * stored by its last getListCellRendererComponent call.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.list.RolloverList;
import com.welneria.framework.gui.zoom.ZoomPanel;
import com.welneria.framework.gui.zoom.ZoomUtils;
import com.welneria.framework.gui.zoom.ZoomViewport;
import com.zendeno.core.model.SelectableItem;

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

/**
 * Rollover list laid over the visible area of the zoom viewport.
 */
public class CellList<R extends SelectableItem>extends RolloverList<R> {
  private TableView<?, ?, R, ?> table;
  private final ZoomPanel viewport;
  
  @SuppressWarnings("unchecked")
  public CellList(TableView<?, ?, R, ?> table) {
    // The table's list view must be a CellListView, or the cast throws ClassCastException.
    this(table, ((CellListView<?, R>)table.getListView()).getZoomViewport().getPanel());
  }
  
  public CellList(TableView<?, ?, R, ?> table, ZoomPanel viewport) {
    this.table = table;
    this.viewport = viewport;

    setVisible(false);

    ZoomViewport zoomViewport = ((CellListView<?, ?>)table.getListView()).getZoomViewport();
    // A panel resize and a scroll bar move both change the view rectangle, so each recomputes the
    // bounds.
    viewport.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateBounds();
      }
    });
    zoomViewport.getScrollBar().addAdjustmentListener(e -> updateBounds());

    // Only enter, exit and move are forwarded; clicks and drags on the panel are not passed on.
    viewport.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent e) {
        dispatchEvent(translateEvent(e));
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        dispatchEvent(translateEvent(e));
      }
    });
    viewport.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        dispatchEvent(translateEvent(e));
      }
    });
    
    setCellRenderer(new CellRenderer());
    setRolloverEnabled(true);
    setRolloverRowCount(1);
  }

  /**
   * Sends this list a synthetic exit event at Integer.MAX_VALUE on both axes, a point beyond any
   * row.
   */
  public void dispatchHoverReset() {
    dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, 0L, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, 0, false));
  }
  
  /**
   * Keeps the source, id, time, modifiers, x and click count, and adds the scroll offset to y: an
   * offset of 120 turns y 30 into y 150.
   */
  private MouseEvent translateEvent(MouseEvent event) {
    int y = event.getY() + ((CellListView<?, ?>)table.getListView()).getZoomViewport().getScrollOffset();
    return new MouseEvent(event.getComponent(), event.getID(), event.getWhen(), event.getModifiersEx(),
        event.getX(), y, event.getClickCount(), event.isPopupTrigger());
  }
  
  @SuppressWarnings("unchecked")
  public void updateBounds() {
    // The left edge moves right by the scaled cell padding while the right edge stays: padding 6
    // at scale 2 turns x 0, width 400 into x 12, width 388.
    Rectangle r = viewport.getViewRect();
    int margin = GuiUtils.scaleInt(((CellListView<?, R>)table.getListView()).getCellRenderer().getCellPadding());
    r.x += margin;
    r.width -= margin;
    setBounds(r);
  }
  
  /**
   * Gives an empty rectangle at the origin wherever the superclass returns null, such as for an
   * index outside the list.
   */
  @Override
  public Rectangle getCellBounds(int index0, int index1) {
    Rectangle bounds = super.getCellBounds(index0, index1);
    if(bounds == null) {
      bounds = new Rectangle(0, 0, 0, 0);
    }
    return bounds;
  }
  
  private class CellRenderer extends DefaultListCellRenderer {
    private R cell;
    
    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
      // An empty string and a false focus flag leave the default renderer with no text and with
      // its non-focus border.
      super.getListCellRendererComponent(list, "", index, isSelected, false);
      cell = asCell(value);
      // Striped lists give even rows the lazy text color and odd rows the alternate color, so row
      // 3 gets ALTERNATE_ROW_BACKGROUND.
      if(!isSelected) {
        if(((CellListView<?, ?>)table.getListView()).isStriped()) {
          if (index % 2 == 0) {
            setBackground(GuiUtils.getLazyTextColor());
          } else {
            setBackground(CellListView.ALTERNATE_ROW_BACKGROUND);
          }
        } else {
          setBackground(GuiUtils.getLazyTextColor());
        }
      } else {
        setBackground(GuiUtils.getUiColor("List.selectionBackground"));
      }
      return this;
    }
    
    @SuppressWarnings("unchecked")
    private R asCell(Object value) {
      return (R)value;
    }

    @Override
    public Dimension getPreferredSize() {
      // Uses the cell set by the latest getListCellRendererComponent call. A painter size of 100
      // by 20 with a text margin of 6 becomes 106 by 20 before scaling.
      Dimension preferredSize = getCellPainter().getCellPreferredSize(cell);
      preferredSize.width += getCellPainter().getTextMargin();
      return GuiUtils.scaleDimension(preferredSize);
    }
    
    @Override
    protected void paintComponent(Graphics _g) {
      super.paintComponent(_g);
      Graphics2D g = (Graphics2D)_g;
      GuiUtils.enableTextAntialiasing(_g, true);
      // The clip is the renderer's bounds without their top pixel row. The unscaled height and the
      // text margin then go to paintItem, which keeps that margin free on the right.
      Rectangle bounds = getBounds();
      bounds.y++;
      bounds.height--;
      g.setClip(bounds);
      ZoomUtils.scale(g);
      g.setFont(getFont());
      getCellPainter().paintItem(cell, g, GuiUtils.unscaleInt(getHeight()), getCellPainter().getTextMargin());
    }

    @SuppressWarnings("unchecked")
    private StyledCellRenderer<R> getCellPainter() {
      return ((CellListView<?, R>)table.getListView()).getCellRenderer();
    }
  }
}
