package com.gallemex;

import com.welneria.framework.gui.hover.ForwardedMouseEvent;
import com.welneria.framework.gui.hover.ForwardedMouseWheelEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * An extension of JTable that shows the full contents of a cell in a popup
 * when the mouse hovers over a cell whose contents do not fit.
 * <p>
 * After the mouse rests on such a cell for the hover delay, a popup
 * containing the cell's renderer component is shown over the cell. Mouse
 * events over the popup are forwarded to the table, so selection and
 * dragging keep working as in a plain JTable.
 * </p>
 * <p>
 * To use the table, replace a JTable with a GridTable.
 * </p>
 * <p>
 * Note that all properties and methods provided by GridTable apply <em>only</em>
 * to the popups. Other non-popup related properties and methods are provided by
 * the JTable class.
 * </p>
 */
@SuppressWarnings("serial")
public class GridTable extends JTable implements HoverSupport {
   /**
    * 3 is neither 1 nor 2, so by default a popup is wanted for clipping on any side.
    */
   private int expandMode = 3;
   /**
    * Only the width grows to the renderer's preferred size; the height stays the cell height.
    */
   private boolean expandWidth = true;
   private boolean expandHeight = false;

   private int hoverRow;
   private int hoverColumn;
   /**
    * The cell whose popup a mouse press dismissed. It is not shown again until the pointer moves
    * to another cell; -1 means none.
    */
   private int popupRow;
   private int popupColumn;

   /** The manager in charge of actually displaying/hiding the popup. */
   private Model popupManager;

   /** Timer used to delay displaying the popup window. */
   private Timer hoverTimer;

   /** Flag used to enable or disable hover functionality altogether. */
   private boolean popupEnabled = true;

   /** The computed size of the popup. */
   private Dimension popupSize;
   /** The computed insets for the popup. The insets keep track of what
       portion of an hovering cell is outside the visible rectangle of the
       table. */
   private Insets popupInsets = new Insets(0, 0, 0, 0);

   /**
    * Kept in screen coordinates so that a resize or move can find the cell under a pointer that
    * has not moved.
    */
   private Point lastMousePoint;

   public GridTable() {
      super();
      init();
   }

   public GridTable(TableModel dm) {
      super(dm);
      init();
   }

   public GridTable(TableModel dm, TableColumnModel cm) {
      super(dm, cm);
      init();
   }

   public GridTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
      super(dm, cm, sm);
      init();
   }

   public GridTable(int numRows, int numColumns) {
      super(numRows, numColumns);
      init();
   }

   public GridTable(Object[][] rowData, Object[] columnNames) {
      super(rowData, columnNames);
      init();
   }

   public GridTable(Vector rowData, Vector columnNames) {
      super(rowData, columnNames);
      init();
   }

   private void init() {
      GridTableHost owner = new GridTableHost(this);
      popupManager = new HoverPopupManager(owner);

      // Fires once per hover. The delay is 0 until setHoverDelay is called.
      hoverTimer = new Timer(0, new HoverTimerAction());
      hoverTimer.setRepeats(false);
      resetHover();

      // register a number of listeners on relevant events

      addMouseListener(new MouseAdapter() {
         public void mouseEntered(MouseEvent e) {
            // Setting the hover cell to -1 makes the next move count as a new cell and rearm the
            // timer.
            if (popupEnabled && e.getSource() == GridTable.this) {
               hoverRow = hoverColumn = -1;
            }
         }

         public void mouseExited(MouseEvent e) {
            if (popupEnabled) {
               hoverTimer.stop();
               // Moving from the table onto a popup that lies over it exits at a point still
               // inside the visible area. Such an exit keeps the popup.
               if (!getVisibleRect().contains(e.getPoint())) {
                  hidePopup();
                  lastMousePoint = null;
               }
            }
         }

         public void mousePressed(MouseEvent e) {
            if (popupEnabled && popupManager.isShowing()) {
               hidePopup();
               // Remember the dismissed cell so that updateHoverCell does not reopen it.
               popupRow = hoverRow;
               popupColumn = hoverColumn;
            }
         }
      });

      addMouseMotionListener(new MouseMotionAdapter() {
         public void mouseDragged(MouseEvent e) {
            if (popupEnabled) {
               hidePopup();
               hoverTimer.stop();
            }
         }

         public void mouseMoved(MouseEvent e) {
            if (popupEnabled) {
               lastMousePoint = new Point(e.getX(), e.getY());
               // Converted to screen coordinates; updateHoverCell converts back against the
               // table's current position.
               SwingUtilities.convertPointToScreen(lastMousePoint, e.getComponent());
               updateHoverCell();
            }
         }
      });

      // forward mouse wheel events to enclosing component
      // without this here, they'd get consumed and
      // a surrounding JScrollPane would never get 'em
      addMouseWheelListener(new MouseWheelListener() {
         public void mouseWheelMoved(MouseWheelEvent e) {
            if (popupEnabled) {
               Container p = getParent();
               if (p != null) p.dispatchEvent(e);
            }
         }
      });

      // hide popup when the table stops showing
      addHierarchyListener(new HierarchyListener() {
         public void hierarchyChanged(HierarchyEvent e) {
            if (popupEnabled) {
               if (e.getChanged() == GridTable.this &&
                        (e.getChangeFlags() & e.SHOWING_CHANGED) != 0 &&
                        !isShowing()) {
                  hoverTimer.stop();
                  hidePopup();
                  lastMousePoint = null;
               }
            }
         }
      });

      // when resizing, things can shift around underneath mouse
      // pointer without it emitting move or enter events
      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent e) {
            if (popupEnabled) {
               updateHoverCell();
            }
         }

         public void componentMoved(ComponentEvent e) {
            if (popupEnabled) {
               updateHoverCell();
            }
         }
      });

      UIManager.getColor("control");
   }

   /**
    * Helper method that updates popup window based on mouse movement.
    */
   private void updateHoverCell() {
      if (lastMousePoint == null) {
         hidePopup();
         return;
      }
      // convertPointFromScreen changes its argument in place. Working on a copy keeps
      // lastMousePoint in screen coordinates.
      Point p = (Point) lastMousePoint.clone();
      SwingUtilities.convertPointFromScreen(p, this);

      int newHoverRow = rowAtPoint(p);
      int newHoverColumn = columnAtPoint(p);
      if (hoverRow != newHoverRow || hoverColumn != newHoverColumn) {
         // hide any existing popup
         hidePopup();

         // location has changed, so stop any pending timer
         hoverRow = newHoverRow;
         hoverColumn = newHoverColumn;
         hoverTimer.stop();

         // Returning here keeps popupRow and popupColumn set, so the suppression lasts until
         // another cell is entered.
         if (newHoverRow == popupRow &&
                  newHoverColumn == popupColumn) {
            // popup for this cell was dismissed by a mouse press,
            // so don't show it again
            return;
         }
         popupRow = popupColumn = -1;

         if (newHoverRow != -1 && newHoverColumn != -1) {
            computePopupSize();
            // The timer is armed only when the cell is clipped on the sides the mode asks for. A
            // null cell component (none hovered, or being edited) leaves all insets 0, so no popup
            // is shown.
            if (hasInset(popupInsets, expandMode)) {
               // The popup starts one pixel up and left of the cell. One extra pixel each way puts
               // its far edges back on the cell's edges.
               popupSize.width++;
               popupSize.height++;
               hoverTimer.restart();
            }
         }
      }
   }

   /**
    * Reset hover state/position to no cell.
    */
   private void resetHover() {
      hoverRow = hoverColumn = -1;
      hidePopup();
   }

   /**
    * Update the enabled state of the popup.
    * If disabled, no popup is ever shown. Additionally, this will immediately
    * hide the current popup, if one is showing.
    *
    * @param enabled whether popup hover is enabled/disabled
    */
   public void setHoverEnabled(boolean enabled) {
      popupEnabled = enabled;
      if (!popupEnabled) {
         popupManager.hide();
      }
   }

   /**
    * See if popup is enabled.
    *
    * @return whether popup hover is enabled
    */
   public boolean isHoverEnabled() {
      return popupEnabled;
   }

   /**
    * Returns the mode that decides on which clipped sides of a cell a
    * popup is shown.
    *
    * @return expand mode
    */
   public int getHoverDirection() {
      return expandMode;
   }

   /**
    * Sets the mode that decides on which clipped sides of a cell a popup
    * is shown: 1 for horizontal clipping only, 2 for vertical clipping,
    * anything else for clipping on any side.
    *
    * @param newMode new mode
    */
   public void setHoverDirection(int newMode) {
      expandMode = newMode;
   }

   /**
    * Set the hover timer value to use.
    * This timer specifies how long to wait after mouse movement and reaching
    * the cell before displaying its popup. The delay is specified in
    * milliseconds.
    *
    * @param delay delay, in milliseconds, to use leaving the mouse on a cell
    *    before popup is shown
    */
   public void setHoverDelay(int delay) {
      hoverTimer.setDelay(delay);
   }

   /**
    * Get the current hover cell's component.
    *
    * @return the renderer component for the cell under the pointer, or
    *    <code>null</code> if no cell is currently hovered or it is being
    *    edited
    */
   Component getCellComponent() {
      if (hoverRow == -1 || hoverColumn == -1) return null;
      if (getEditingRow() == hoverRow &&
               getEditingColumn() == hoverColumn) {
         // no popup for the cell being edited
         return null;
      }

      Object value = getValueAt(hoverRow, hoverColumn);
      boolean isSelected = isCellSelected(hoverRow, hoverColumn);

      // display the cell's renderer component
      TableCellRenderer r = getCellRenderer(hoverRow, hoverColumn);
      // Same focus rule JTable uses when painting: the cell is at the anchor of both the row and
      // the column selection models.
      boolean hasFocus = isFocusOwner() &&
               selectionModel.getAnchorSelectionIndex() == hoverRow &&
               columnModel.getSelectionModel().getAnchorSelectionIndex() ==
                        hoverColumn;
      return r.getTableCellRendererComponent(this, value, isSelected,
               hasFocus, hoverRow, hoverColumn);
   }

   /**
    * Forwards a mouse event from popup's canvas to the table itself.
    * The event's location will be translated to table cells and then dispatched
    * to its relevant listeners.
    *
    * @param evt mouse event to forward to table
    */
   void forwardMouseEvent(MouseEvent evt) {
      // check if table is the target component
      // if yes, then simply skip over, no need to dispatch event
      if (evt.getComponent() == this) return;

      // Translated first, so the visible-rectangle tests below use table coordinates. Events that
      // are then dropped are translated too.
      translateToCell(evt);
      if (evt.getID() == MouseEvent.MOUSE_ENTERED) {
         // entering the popup window is never forwarded
         return;
      }
      if (evt.getID() == MouseEvent.MOUSE_EXITED &&
               getVisibleRect().contains(evt.getPoint())) {
         // when exiting popup window, ignore as long as pointer didn't
         // leave the visible table area
         return;
      }
      if (evt.getID() == MouseEvent.MOUSE_MOVED) {
         // a move outside the visible table area is forwarded
         // as a Mouse Exited
         if (!getVisibleRect().contains(evt.getPoint())) {
            // The pointer left the table while still over the popup. The table gets the exit it
            // would have had without the popup.
            evt = new MouseEvent(evt.getComponent(), MouseEvent.MOUSE_EXITED,
                     evt.getWhen(), evt.getModifiers(), evt.getX(), evt.getY(),
                     evt.getClickCount(), false);
         }
      }

      if (evt instanceof MouseWheelEvent) {
         // mouse wheel events need to stay mouse wheel events
         dispatchEvent(new ForwardedMouseWheelEvent((MouseWheelEvent) evt, this));
      } else {
         dispatchEvent(new ForwardedMouseEvent(evt, this));
      }
   }

   /**
    * Translate an event's coordinates based on hover cell's location in table.
    *
    * @param me event to translate
    */
   private void translateToCell(MouseEvent me) {
      if (hoverRow == -1 || hoverColumn == -1) return;
      Rectangle cellRect = getCellRect(hoverRow, hoverColumn, true);
      // Popup point (0,0) lies at the cell origin minus one pixel, matching updatePopupBounds.
      me.translatePoint(cellRect.x - 1, cellRect.y - 1);
   }

   /**
    * Helper method that hides the popup, if it is showing.
    */
   private void hidePopup() {
      // The null check is needed because JTable's constructors call setModel before init has
      // created the manager.
      if (popupManager != null && popupManager.isShowing()) {
         popupManager.hide();
      }
   }

   /**
    * Updates popup bounds based on current popup contents and size.
    */
   private void updatePopupBounds() {
      // setHoverEnabled(false) does not stop the timer. This check keeps a pending tick from
      // showing a popup.
      if (!popupEnabled) return;
      popupManager.setMargins(popupInsets.top, popupInsets.left,
               popupInsets.bottom, popupInsets.right);
      Point p = getCellRect(hoverRow, hoverColumn, true).getLocation();
      int x = p.x - 1;
      int y = p.y - 1;
      popupManager.show(x, y, popupSize.width, popupSize.height);
   }

   /**
    * Computes the size that the popup window should show at.
    * The computation is based on a combination of cell size and contents and
    * the visible rectangle of the table.
    */
   private void computePopupSize() {
      Component c = getCellComponent();
      if (c != null) {
         // The renderer component is reused for every cell, so its cached layout must be dropped
         // before reading the preferred size.
         c.invalidate();
         Rectangle cellRect = getCellRect(hoverRow, hoverColumn, true);
         Rectangle visible = getVisibleRect();
         Dimension prefSize = c.getPreferredSize();

         // expand size as needed
         int hMargin = getColumnModel().getColumnMargin();
         int vMargin = getRowMargin();
         // With a cell width of 80, a preferred width of 120 and a column margin of 1, the width
         // becomes 121. A smaller preferred width keeps 80.
         int newWidth =
                  expandWidth ? Math.max(prefSize.width + hMargin, cellRect.width)
                           : cellRect.width;
         int newHeight =
                  expandHeight ? Math.max(prefSize.height + vMargin,
                           cellRect.height) : cellRect.height;

         popupSize = new Dimension(newWidth, newHeight);
         // Left inset: how much of the cell lies left of the visible area.
         popupInsets.left =
                  Math.max(0, visible.x - cellRect.x);
         // Right inset: how far the popup reaches past the nearer of the visible right edge and
         // the cell's right edge. A cell at x=100, width 80, fully visible in width 300, with a
         // popup width of 121 gives 100+121-180 = 41. Wider content therefore counts as clipping.
         popupInsets.right =
                  Math.max(0, cellRect.x + popupSize.width -
                           Math.min(visible.x + visible.width, cellRect.x +
                                    cellRect.width));
         popupInsets.top =
                  Math.max(0, visible.y - cellRect.y);
         popupInsets.bottom =
                  Math.max(0, cellRect.y + popupSize.height -
                           Math.min(visible.y + visible.height, cellRect.y +
                                    cellRect.height));
      } else {
         popupInsets.left = popupInsets.right = 0;
         popupInsets.top = popupInsets.bottom = 0;
      }
   }

   // method from JTable, overriden here

   public boolean editCellAt(int row, int column) {
      boolean result = super.editCellAt(row, column);
      if (result) {
         // The hover cell may be the one now being edited, so the popup is hidden and the cell
         // forgotten.
         resetHover();
      }
      return result;
   }

   // method from JTable, overriden here

   public boolean editCellAt(int row, int column, EventObject e) {
      boolean result = super.editCellAt(row, column, e);
      if (result) {
         resetHover();
      }
      return result;
   }

   // method from JTable, overriden here

   public void setModel(TableModel model) {
      super.setModel(model);
      // Row and column indexes of the old model mean nothing for the new one.
      resetHover();
   }

   // method from JComponent (via JTable), overriden here

   public void updateUI() {
      super.updateUI();
      setGridColor(UIManager.getColor("control"));
      // JTable's constructors call updateUI before init runs, so the manager may not exist yet.
      if (popupManager != null) {
         popupManager.updateUI();
      }
   }

   /**
    * Returns whether the insets call for a popup in the given mode.
    * Mode 1 (<code>WIDTH</code>) asks for horizontal clipping only, mode 2
    * (<code>HEIGHT</code>) for vertical clipping, any other mode for
    * clipping on any side.
    *
    * @param insets insets to check
    * @param mode   mode to check against
    *
    * @return <code>true</code> if the insets have positive values on the
    *    sides the mode asks for
    */
   private static boolean hasInset(Insets insets, int mode) {
      // WIDTH and HEIGHT are the ImageObserver constants 1 and 2, inherited through Component.
      if (mode == WIDTH) {
         // Mode 1 wants horizontal clipping only. Any vertical clipping rules the popup out.
         return (insets.left > 0 || insets.right > 0) &&
                  insets.top == 0 && insets.bottom == 0;
      } else if (mode == HEIGHT) {
         return insets.top > 0 || insets.bottom > 0;
      } else {
         return insets.left > 0 || insets.right > 0 ||
                  insets.top > 0 || insets.bottom > 0;
      }
   }

   /**
    * Class that "wraps" table for use by a popup window.
    * All the callbacks of the popup manager communicate with this class, which
    * then in turn forwards any calls made to the table itself.
    */
   class GridTableHost implements HoverHost {
      private GridTable table;

      public GridTableHost(GridTable t) {
         this.table = t;
      }

      public Component getPopupComponent() {
         return table.getCellComponent();
      }

      public Dimension getPopupSize() {
         // Field of the enclosing table. It is null until a hovered cell has been measured.
         return popupSize;
      }

      public void dispatchMouseEvent(MouseEvent evt) {
         table.forwardMouseEvent(evt);
      }

      public JComponent getTable() {
         return table;
      }
   }

   /**
    * Class that handles show popup events.
    */
   private class HoverTimerAction implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         hidePopup();
         // The pointer may have left every cell since the timer was armed.
         if (hoverRow != -1 && hoverColumn != -1) {
            updatePopupBounds();
         }
      }
   }
}
