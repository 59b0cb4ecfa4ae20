/*
 * Paints each telemetry row of a list chart: a small-font full name above the inherited label, the
 * row's top and bottom value texts right-aligned at the row end, and a bordered action icon for
 * probe or allocation rows whose action is not hidden. The ListEntry overrides at the end cast to
 * TelemetryRow and delegate to typed methods, which call back into the superclass painting and
 * sizing. Icon geometry is worked out in unscaled units for painting and again in scaled pixels in
 * isOverIcon, which drives hover state and tooltips.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.text.TreeSymbols;
import com.welneria.framework.gui.zoom.TooltipProvider;
import com.formdev.flatlaf.ui.FlatButtonBorder;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.formdev.flatlaf.util.UIScale;
import com.zendeno.core.data.ListEntry;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.telemetry.TelemetryActions;
import com.zendeno.frontend.telemetry.base.ProbeTelemetry;
import com.zendeno.frontend.telemetry.memory.actions.AllocationAction;
import com.zendeno.frontend.telemetry.probes.actions.ProbeActions;
import com.zendeno.frontend.histogram.CellContainer;
import com.zendeno.frontend.histogram.ChartModel;
import com.zendeno.frontend.listcell.CellListView;
import com.zendeno.frontend.listcell.StyledCellRenderer;
import com.zendeno.frontend.ui.export.histogram.model.TelemetryVector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Cell renderer for telemetry rows that shows value labels and an optional action icon.
 */
public class TelemetryRenderer extends StyledCellRenderer implements TooltipProvider {

    /**
     * Unscaled space added after the value text when measureValueWidth computes the extra column
     * width.
     */
    private static final int TEXT_PADDING = 10;
    /**
     * Gap between the icon box and the right edge, used consistently in painting, measuring and
     * hit testing.
     */
    private static final int ICON_GAP = 4;
    /**
     * Left padding used only when the icon box, rather than the value text, decides the extra
     * width.
     */
    private static final int ICON_PADDING = 5;
    
    private static final int ROW_GAP = 4;

    /**
     * Never placed on screen: it carries the value font and colour, and it measures value text
     * width.
     */
    private JLabel valueLabel = new JLabel();
    /**
     * Holds the descriptor's full name set in updateText; an empty text suppresses the title line
     * and the vertical offset.
     */
    private JLabel nameLabel;
    /**
     * paintIcon chooses hoverBorder, which takes its colour from Button.hoverBorderColor, when the
     * row's icon is hovered, and the plain border otherwise.
     */
    private FlatButtonBorder hoverBorder,border;

    public TelemetryRenderer(TelemetryListChart rowLayout) {
        super(rowLayout);
        nameLabel = new JLabel();
        
        hoverBorder = new FlatButtonBorder() {
            protected Paint getBorderColor(Component comp) {
                return UIManager.getColor("Button.hoverBorderColor");
            }
        };
        border = new FlatButtonBorder();
        
        ComponentConfigurer.configure(this, TelemetryRenderer::updateFonts);
    }

    /**
     * Size is the label font size divided by the user scale factor, times 0.8. For example, 13
     * points at scale 1.5 gives about 6.93 points, applied to both labels.
     */
    private void updateFonts() {
        Font labelFont = UIManager.getFont("Label.font");
        Font smallFont = labelFont.deriveFont((float) labelFont.getSize2D() / UIScale.getUserScaleFactor() * 0.8f);
        valueLabel.setFont(smallFont);
        nameLabel.setFont(smallFont);
    }

    /**
     * Returns the superclass list view cast to TelemetryListChart; nearly every method reaches the
     * session, view and panels through it.
     */
    public TelemetryListChart updateFont() {
        return (TelemetryListChart) super.getListView();
    }

    @Override
    public int getCellPadding() {
        // Also serves as the right inset of the value column in the non-compact layout and as the
        // left edge of the hit box in contains.
        return 8;
	}
	
	@Override
	protected void setTextColor(Color textColor) {
		super.setTextColor(textColor);
		// paintTitle and paintValue read the label foregrounds, so both labels must follow the
		// cell text colour.
		nameLabel.setForeground(textColor);
		valueLabel.setForeground(textColor);
	}
    
    @Override
    public String getToolTipText(Point p) {
        // A tooltip appears only over a visible action icon of the hovered row; it is the short
        // description of the probe's own action or of the "alloc" action.
        TelemetryRow item = (TelemetryRow) updateFont().getView().getHoveredItem();
        if (item == null) {
            return null;
        }
        
        if (isOverIcon(item, p.x, p.y)) {
            TelemetryVector chartLabel = item.getVector();
            if (chartLabel instanceof ProbeTelemetry) {
                return getShortDescription(ProbeActions.getActionKey(((ProbeTelemetry)chartLabel).getProbe()));
            }
            else if (chartLabel.getDescriptor().getCategory().isAllocation()) {
                return getShortDescription("alloc");
            }
        }
        
        return null;
    }

    private String getShortDescription(String actionKey) {
        // A missing or non-String ShortDescription yields no tooltip.
        Object desc = updateFont().getSession().getActions().getAction(actionKey).getValue("ShortDescription");
        if (desc instanceof String) {
            return (String)desc;
        }
        return null;
    }

    public void paintRow(TelemetryRow row, Graphics2D g, int rowIndex, int orientation) {
        Rectangle bounds = g.getClipBounds();
        // The background is filled across the clip width first; the superclass paintItem then
        // calls back into the paintLabel and paintCell overrides below.
        updateFont().paintBackground(g, 0, bounds.width, 0, -1, -1, true, false);
        super.paintItem(row, g, rowIndex, orientation);
    }

    protected void paintRowContent(TelemetryRow row, Graphics2D g, int rowIndex, int orientation) {
        super.paintCell(row, g, rowIndex, orientation);
        
        // In compact view, collapsible rows end at their preferred width; otherwise the row ends
        // at the unscaled content width minus padding. For example, 400 pixels at scale 2 gives
        // 200 − 8 = 192.
        int endX;
        if (row.isCollapsible() && updateFont().getView().isCompact()) {
            Dimension dim = getPreferredWidth(row);
            endX = (int) dim.getWidth();
        }
        else {
            endX = GuiUtils.unscaleInt(updateFont().getMainPanel().getContentComponent().getWidth()) - getCellPadding();
        }
        endX -= orientation;
        
        // The caller's colour is restored at the end so later painting is unaffected.
        Color oldColor = g.getColor();
        g.setColor(ChartModel.TEXT_COLOR);
        paintValue(g, endX, row.getTopText(), true);
        paintValue(g, endX, row.getBottomText(), false);
        
        if (isIconVisible(row)) {
            paintIcon(g, endX, rowIndex, row);
        }
        g.setColor(oldColor);
    }

	@Override
	protected int getVerticalOffset() {
		// Shifts the inherited label down by half the name font height plus 2 to make room for the
		// name line. For example, height 14 gives 9; with no name the shift is 0.
		String name = nameLabel.getText();
		if (!name.isEmpty()) {
			FontMetrics fontMetrics = nameLabel.getFontMetrics(nameLabel.getFont());
			return fontMetrics.getHeight()/2 + 2;
		}
		return 0;
	}
	
	protected void paintTitle(TelemetryRow row, Graphics2D g, int rowIndex, FontMetrics fontMetrics, int orientation) {
        String name = nameLabel.getText();
        if (!name.isEmpty()) {
            Font oldFont = g.getFont();
            g.setFont(nameLabel.getFont());
            Color oldColor = g.getColor();
            g.setColor(nameLabel.getForeground());
			// The baseline uses the metrics passed in, not those of the name font, at rowIndex
			// plus their height plus 2.
			g.drawString(name, 0, rowIndex + fontMetrics.getHeight() + 2);
            g.setColor(oldColor);
            g.setFont(oldFont);
        }
        super.paintLabel(row, g, rowIndex, fontMetrics, orientation);
    }

    private void paintValue(Graphics2D g, int endX, String value, boolean first) {
        Font oldFont = g.getFont();
        g.setFont(valueLabel.getFont());
        FontMetrics fontMetrics = g.getFontMetrics();

        // The text ends 4 units before endX. For example, endX 192 and a text width of 40 start
        // the text at 148.
        int startX = endX - fontMetrics.stringWidth(value) - 4;
        int startY;
        if (first) {
            // The first line hangs from the top edge; the second line's baseline is placed so its
            // descent ends at the cell height.
            startY = fontMetrics.getLeading() + fontMetrics.getAscent() + 1;
        }
        else {
            startY = updateFont().getCellHeight() - fontMetrics.getDescent() + fontMetrics.getLeading() + 1;
        }

        Color oldColor = g.getColor();
        g.setColor(valueLabel.getForeground());
        g.drawString(value, startX, startY);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
    
    private void paintIcon(Graphics2D g, int right, int rowIndex, TelemetryRow row) {
        ThemedSvgIcon icon = getIcon(row);
		// The icon box is icon width + 8 wide, with a 4-unit inset on each side where the icon is
		// drawn, and its right edge is ICON_GAP left of right.
		int iconX = right - icon.getIconWidth() - 8 - ICON_GAP;
		
		int iconY = (rowIndex - icon.getIconHeight()) / 2 - ICON_GAP;

        int width = icon.getIconWidth() + 8;
        int height = icon.getIconHeight() + 8;
        
        boolean hover = row.isIconHovered();
        if (hover) {
            Color oldColor = g.getColor();
            g.setColor(UIManager.getColor("Button.selectedBackground"));
			// The hover background is inset by the focus width on every side so it sits inside the
			// border ring.
			int focusWidth = UIManager.getInt("Component.focusWidth");
			FlatUIUtils.paintComponentBackground(g, iconX + focusWidth, iconY + focusWidth, width - 2 * focusWidth, height - 2 * focusWidth, 0, UIManager.getInt("Button.arc"));
            g.setColor(oldColor);
        }

        TelemetryListChart listView = updateFont();
        ((hover ? hoverBorder : border)).paintBorder(listView, g, iconX, iconY, width, height);
        
        // The list view is disabled only while the icon paints when the session is inactive, then
        // re-enabled. The disabled icon variant itself is chosen from the owning Frontend's
        // status.
        boolean disabled = listView.getSession().getStatus().isInactive();
        if (disabled) {
            listView.setEnabled(false);
        }
        Icon useIcon = ((Frontend) updateFont().getView().getOwner()).getStatus().isInactive() ? icon.getDisabledIcon() : icon;
        useIcon.paintIcon(listView, g, iconX + 4, iconY + 4);
        if (disabled) {
            listView.setEnabled(true);
        }
    }

    @Override
    public int getMarginX() {
        return 2;
    }
    
    public Dimension getPreferredWidth(TelemetryRow row) {
		Dimension dim = super.getCellPreferredSize(row);
		// Width is the larger of the inherited cell width and the name width, plus the value and
		// icon column.
		dim.width = Math.max(dim.width, nameLabel.getPreferredSize().width);
		dim.width += measureValueWidth(row);
		return dim;
    }

    private boolean isIconVisible(TelemetryRow row) {
        TelemetryVector chartLabel = row.getVector();
        TelemetryActions actions = updateFont().getSession().getActions();
        // Probe rows use their probe's action key and allocation rows use "alloc"; any other row
        // never shows an icon.
        if (chartLabel instanceof ProbeTelemetry) {
            String actionKey = ProbeActions.getActionKey(((ProbeTelemetry) chartLabel).getProbe());
            return !actions.isHidden(actionKey);
        }
        else if (chartLabel.getDescriptor().getCategory().isAllocation()) {
            String actionKey = "alloc";
            return !actions.isHidden(actionKey);
        }
        else {
            return false;
        }
    }

    private ThemedSvgIcon getIcon(TelemetryRow row) {
        TelemetryVector chartLabel = row.getVector();
        if (chartLabel instanceof ProbeTelemetry) {
            return ProbeActions.PROBE_ICON;
        }
        else if (chartLabel.getDescriptor().getCategory().isAllocation()) {
            return AllocationAction.ALLOCATION_ICON;
        }
        else {
            return TelemetryActions.DEFAULT_ICON;
        }
    }

    protected void updateText(TelemetryRow row) {
		super.updateLabel(row);
        String fullName = row.getVector().getDescriptor().getFullName();
		nameLabel.setText(fullName);
    }
    
    protected int measureValueWidth(TelemetryRow row) {
		valueLabel.setText(row.getTopText());
		int valueWidth = valueLabel.getPreferredSize().width;
		
		// For example, a value 50 wide gives 50 + 10 + 4 = 64; a visible 16-wide icon needs 5 + 16
		// + 8 + 4 = 33, so 64 stays.
		int width = valueWidth + TEXT_PADDING + ICON_GAP;
		if (isIconVisible(row)) {
			ThemedSvgIcon icon = getIcon(row);
			width = Math.max(width, ICON_PADDING + icon.getIconWidth() + 8 + ICON_GAP);
		}
		
		return width;
    }

    protected String getTitle(TelemetryRow row) {
        String title = super.getCellText(row);
        // For a collapsible row with markers shown, the title becomes braces around the title, a
        // colon and the expanded or collapsed tree symbol.
        if (row.isCollapsible() && updateFont().getView().isShowingCollapseMarkers()) {
            return '{' + title + ':' + (row.isExpanded() ? TreeSymbols.expanded() : TreeSymbols.collapsed()) + '}';
        }
        else {
            return title;
        }
    }

    @Override
    public int getTextMargin() {
        return 0;
    }

    public boolean contains(TelemetryRow row, int x, int y) {
        // Works in scaled pixels; the scaled vertical offset is subtracted so the box lines up
        // with the shifted label. Strict comparisons exclude the edges.
        Dimension size = GuiUtils.scaleDimension(getTextSize((ListEntry) row));
        
        int startY = getRowY(row, size.height) - GuiUtils.scaleInt(getVerticalOffset());
        int endY = startY + size.height;
        
        int startX = GuiUtils.scaleInt(getCellPadding());
        int endX = startX + size.width;
        
        return y > startY && y < endY && x > startX && x < endX;
    }
    
    private int getRowY(TelemetryRow row, int height) {
        int index = updateFont().getView().getRowList().indexOf(row);
        int rowH = GuiUtils.scaleInt(updateFont().getRowHeight());
        // Centres a box of the given height in the row's slot. For example, row height 24, index 2
        // and height 10 give 48 + 12 − 5 = 55.
        return rowH * index + rowH / 2 - height / 2;
    }

	public void updateHover(TelemetryRow row, int x, int y) {
        // The stored flag is what paintIcon later reads to choose the hover background and border.
        row.setIconHovered(isOverIcon(row, x, y));
	}
	
	private boolean isOverIcon(TelemetryRow row, int x, int y) {
        boolean isIconVisible = row != null && isIconVisible(row);
        if (!isIconVisible) {
            return false;
        }
        
        Icon icon = getIcon(row);
        // Mirrors paintIcon in scaled pixels, measured from the content's right edge. For example,
        // content 300, margin 2 and gap 4 give endX 294; a 16-wide icon with focus width 2 gives
        // startX 294 − 22 = 272.
        int endX = updateFont().getMainPanel().getContentComponent().getWidth() - GuiUtils.scaleInt(getMarginX() + ICON_GAP);
        int focusWidth = UIManager.getInt("Component.focusWidth");
        int startX = endX - GuiUtils.scaleInt(icon.getIconWidth() + 8 - focusWidth);
        int iconHeight = GuiUtils.scaleInt(icon.getIconHeight() + 8 - focusWidth);
        int startY = getRowY(row, iconHeight);
        int endY = startY + iconHeight;

        return y > startY && y < endY && x > startX && x < endX;
	}
	
	/**
	 * This override and the ones below assume every list entry is a TelemetryRow; any other entry
	 * fails the cast.
	 */
	@Override
	protected String getCellText(ListEntry item) {
		return getTitle((TelemetryRow) item);
	}
	
	@Override
	protected void updateLabel(ListEntry item) {
		updateText((TelemetryRow) item);
	}
	
	@Override
	public Dimension getCellPreferredSize(ListEntry item) {
		return getPreferredWidth((TelemetryRow) item);
	}
	
	@Override
	protected int getExtraWidth(ListEntry item) {
		return measureValueWidth((TelemetryRow) item);
	}
	
	@Override
	protected void paintLabel(ListEntry item, Graphics2D g, int rowIndex, FontMetrics fontMetrics, int orientation) {
		paintTitle((TelemetryRow) item, g, rowIndex, fontMetrics, orientation);
	}
	
	@Override
	protected void paintCell(ListEntry item, Graphics2D g, int rowIndex, int orientation) {
		paintRowContent((TelemetryRow) item, g, rowIndex, orientation);
	}
	
	@Override
	public void paintItem(ListEntry item, Graphics2D g, int rowIndex, int orientation) {
		paintRow((TelemetryRow) item, g, rowIndex, orientation);
	}
	
    @Override
    public CellListView getListView() {
        // getListView and getParentComponent both expose the same chart instance.
        return updateFont();
    }
    
    @Override
    public CellContainer getParentComponent() {
        return updateFont();
    }
}
