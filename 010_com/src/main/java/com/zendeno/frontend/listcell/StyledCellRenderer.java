/*
 * Paints the rows of a CellListView onto a zoom canvas. paintCells takes the visible index range
 * from the clip, then paintRows handles each row in turn: background, an optional drag grip, the
 * item's label offset by the cell padding, then the overlay. One StyledLabel is shared by all
 * items, and updateLabel resets its icon and styled text, so it must run before the label is
 * measured or painted. paintCell and getCellPreferredSize both call it first.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.zoom.ZoomCanvas;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.formdev.flatlaf.util.UIScale;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model.SelectableItem;
import com.zendeno.frontend.histogram.CellContainer;
import com.zendeno.frontend.histogram.CellRendererBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.UIManager;

public class StyledCellRenderer<R extends SelectableItem> extends CellRendererBase {
  private StyledLabel label = new StyledLabel();

  public StyledCellRenderer(CellListView<?, R> listView) {
    super(listView);
    // The label font is Label.font divided by the user scale factor, so 13 points at a factor of
    // 1.5 become about 8.67.
    ComponentConfigurer.configure(this, StyledCellRenderer::updateFont);
  }
  
  private void updateFont() {
    Font font = UIManager.getFont("Label.font");
    label.setFont(font.deriveFont(font.getSize2D() / UIScale.getUserScaleFactor()));
  }

  @SuppressWarnings("unchecked")
  public CellListView<?, R> getListView() {
    return (CellListView<?, R>)super.getParentComponent();
  }

  @Override
  public int getCellPadding() {
    return 6;
  }

  @Override
  protected void paintCells(ZoomCanvas canvas, Graphics2D g) {
    Rectangle clipBounds = g.getClipBounds();
    CellListView<?, R> listView = getListView();
    int firstVisible = listView.getFirstVisibleIndex(clipBounds);
    int lastVisible = listView.getLastVisibleIndex(clipBounds);
    paintRows(canvas, g, firstVisible, lastVisible);
  }

  @SuppressWarnings("unchecked")
  private void paintRows(ZoomCanvas canvas, Graphics2D g, int rowStart, int rowEnd) {
    CellListView<?, R> listView = getListView();
    int index;
    int rowHeight = listView.getCellHeight();
    int width = canvas.getWidth();
    ListModel<R> model = listView.getListModel();
    // rowEnd is exclusive, and the graphics origin moves down index times rowHeight: row 3 with
    // height 24 starts at y 72.
    for (index = rowStart; index < rowEnd; index++) {
      int y = index * rowHeight;
      g.translate(0, y);
      // Indices past the model size still get a background, painted with cellExisting false and no
      // item.
      boolean cellExisting = index < model.getSize();
      R item = (cellExisting ? model.getElementAt(index) : null);
      listView.paintItemBackground(g, index, width, 0, -1, -1, cellExisting, item != null && item.isSelected());
      if(item != null) {
        // The grip appears only for draggable items on a grip row while grips are enabled and the
        // table is neither editing nor dragging.
        if(item.isDraggable() && listView.isGripEnabled()) {
          if(listView.isGripRow(index)) {
            if(!listView.getTableView().isEditing() && !listView.isDragging()) {
              paintGrip(g);
            }
          }
        }
        int margin = getCellPadding();
        g.translate(margin, 0);
        paintCell(item, g, rowHeight, getRightMargin());
        g.translate(-margin, 0);
        listView.paintItemOverlay(index, 0, width, g);
      }
      // Undoing the row offset returns the origin to zero, so the next row's offset is not added
      // to this one.
      g.translate(0, -y);
    }
  }

  protected void setTextColor(Color color) {
    label.setForeground(color);
  }
  
  private void paintGrip(Graphics2D g) {
    int height = getListView().getCellHeight();
    int gripGap = 2;
    int gripOffset = 3;
    int gripFull = gripGap + gripOffset;
    int shortGripLength = 4;
    int fullGripLength = height - 6;
    // The grip length is capped at 4: height 24 gives min(4, (18 + 3) / 5) = 4, and height 16
    // gives (10 + 3) / 5 = 2.
    int gripLength = Math.min(shortGripLength, (fullGripLength + gripOffset) / gripFull);
    
    Color oldColor = g.getColor();
    g.setColor(UIManager.getColor("SplitPaneDivider.gripColor"));
    FlatUIUtils.paintGrip(g, 0, 0, gripGap, height, false, gripLength, gripGap, gripOffset, true);
    g.setColor(oldColor);
  }
  
  public void paintItem(R item, Graphics2D g, int height, int width) {
    paintCell(item, g, height, width);
  }
  
  protected void paintCell(R item, Graphics2D g, int height, int width) {
    if(item.isSelected()) {
      setTextColor(GuiUtils.getUiColor("List.selectionForeground"));
    } else {
      setTextColor(GuiUtils.getUiColor("Label.foreground"));
    }
    updateLabel(item);

    Rectangle cellBounds = g.getClipBounds();
    // The label width is the clip width minus the right reserve and any extra width an item asks
    // for.
    label.setBounds(0, 0, cellBounds.width - width - getExtraWidth(item), cellBounds.height);

    FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
    // Centers the text line in the row: height 24, font height 16, ascent 12 and leading 0 give 4
    // + 12 + 0 + 1 = 17.
    int baselineY = (height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent() + fontMetrics.getLeading() + 1;
    paintLabel(item, g, baselineY - getVerticalOffset(), fontMetrics, height);
  }

  protected int getVerticalOffset() {
    return 0;
  }

  protected void paintLabel(R item, Graphics2D g, int baselineY, FontMetrics fontMetrics, int height) {
    // For selected items the style ranges' own colors are ignored, so the selection foreground
    // applies. The flag is reset after painting, so the next item is unaffected.
    if(item.isSelected()) {
      label.setIgnoreColorSettings(true);
    }
    int x;
    Icon icon = label.getIcon();
    // The icon is centered vertically, and the text starts after the icon width plus the gap:
    // height 24 and a 16-pixel icon put the icon at y 4.
    if(icon != null) {
      x = icon.getIconWidth() + label.getIconTextGap();
      icon.paintIcon(label, g, 0, (height - icon.getIconHeight()) / 2);
    } else {
      x = 0;
    }
    StyledLabelUtil.paintText(label, g, x, baselineY);
    label.setIgnoreColorSettings(false);
  }

  protected int getExtraWidth(R item) {
    return 0;
  }

  public Dimension getCellPreferredSize(R item) {
    updateLabel(item);
    Dimension preferredSize = label.getPreferredSize();
    // The width comes from the label, but the height is always the list's cell height.
    preferredSize.height = getListView().getCellHeight();
    return preferredSize;
  }

  public Dimension getLabelPreferredSize(R item) {
    updateLabel(item);
    return label.getPreferredSize();
  }
  
  protected void updateLabel(R item) {
    label.setIcon(getCellIcon(item));
    StyledLabelBuilder.setStyledText(label, getCellText(item));
  }

  protected String getCellText(R item) {
    return getListView().getItemText(item);
  }
  
  protected ThemedSvgIcon getCellIcon(R item) {
    return null;
  }

  public int getTextMargin() {
    return 6;
  }
  
  @Override
  public void refreshUI() {
    super.refreshUI();
    // The shared label also gets updateUI so that look-and-feel changes reach it.
    label.updateUI();
  }
  
  @Override
  public CellContainer getParentComponent() {
    return getListView();
  }
}
