/*
 * Paints each telemetry row in a timeline list. Each row gets a time grid behind it, the base
 * content, an optional small title line and two right-aligned value lines. Probe or allocation
 * charts whose recording is off also get a toolbar-style record button. The same geometry drives
 * hit tests: isHit checks the row's content box, and isOverAction checks the button box, whose
 * result updateHover stores on the row and getToolTipText uses to pick the recording action's
 * description. The NamedItem overrides cast to TimelineRow and forward to the typed methods, so
 * every item passed in must be a TimelineRow.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.scroll.ToolTipProvider;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.formdev.flatlaf.ui.FlatButtonBorder;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.view.panel.RulerHost;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart.view.panel.list.ListComponent;
import com.zendeno.frontend.d.b.b.list.ListRenderer;
import com.zendeno.frontend.sections.RecordingManager;
import com.zendeno.frontend.actions2.MemoryRecordAction;
import com.zendeno.frontend.live.probes.handlers.ProbeHandler2;
import com.zendeno.frontend.probeview.ProbeTelemetryPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class RowActionRenderer extends ListRenderer implements ToolTipProvider {
    /**
     * Extra width added after the value text in computeColumnWidth.
     */
    private static final int TEXT_PADDING = 10;
    /**
     * Gap kept between right-aligned text or the button and the edge they align to.
     */
    private static final int TEXT_GAP = 4;
    /**
     * Left inset counted in the minimum column width needed to fit the action button.
     */
    private static final int ICON_INSET = 5;
    /**
     * Padding on each side of the action icon inside the button box.
     */
    private static final int INNER_PADDING = 4;
    /**
     * Holds the value font and color, and measures the width of the upper text.
     */
    private JLabel valueLabel = new JLabel();
    /**
     * Holds the chart model's title; empty text means no title line is drawn or measured.
     */
    private JLabel titleLabel;
    /**
     * Border used while the pointer is over the button; its color is the look-and-feel hover
     * border color.
     */
    private FlatButtonBorder hoverBorder = new FlatButtonBorder() {
        @Override
        protected Paint getBorderColor(Component c) {
            return UIManager.getColor("Button.hoverBorderColor");
        }
    };
    private FlatButtonBorder normalBorder = new FlatButtonBorder();

    public RowActionRenderer(TimelineView timelineView) {
        super(timelineView);
        Font font = valueLabel.getFont();
        // Both labels use 80% of the default label font size, so 12pt becomes 9.6pt.
        Font fontSmall = font.deriveFont(font.getSize() * 0.8f);
        valueLabel.setFont(fontSmall);
        titleLabel = new JLabel();
        titleLabel.setFont(fontSmall);
    }

    public TimelineView getView() {
        return (TimelineView) super.getListComponent();
    }

    @Override
    public int getLeftEdge() {
        return 8;
    }

    @Override
    protected void setTextColor(Color color) {
        super.setTextColor(color);
        titleLabel.setForeground(color);
        valueLabel.setForeground(color);
    }

    /**
     * Only the selected row gives a tooltip, and only when the point is over its action button.
     * Probe charts use their probe's record action and allocation charts use the alloc action; any
     * other case returns null.
     */
    @Override
    public String getToolTipText(Point point) {
        TimelineRow selectedItem = (TimelineRow) getView().getListView().getSelectedItem();
        if (selectedItem != null && isOverAction(selectedItem, point.x, point.y)) {
            DataFeedChart<?, ?> chart = selectedItem.getChart();
            if (chart instanceof ProbeTelemetryPanel) {
                String probeId = ((ProbeTelemetryPanel) chart).getProbeId();
                return lookupDescription(ProbeHandler2.getRecordActionId(probeId));
            }
            if (chart.getModel().getKind().isAllocation()) {
                return lookupDescription("alloc");
            }
        }
        return null;
    }

    /**
     * Reads SHORT_DESCRIPTION from the recording manager's action and returns null unless that
     * value is a String.
     */
    private String lookupDescription(String actionID) {
        Object desc = getView().getSession().getRecordingManager().getAction(actionID).getValue(Action.SHORT_DESCRIPTION);
        return desc instanceof String ? (String) desc : null;
    }

    public void paintItem(TimelineRow row, Graphics2D g, int x, int y) {
        // The grid spans the clip width and is painted first, so the row content appears on top of
        // it.
        getView().paintTimeGrid(g, 0, g.getClipBounds().width, 0, -1, -1, true, false);
        super.paintItem(row, g, x, y);
    }

    protected void paintContent(TimelineRow row, Graphics2D g, int x, int y) {
        super.paintContent(row, g, x, y);

        // In compact layout a highlighted row aligns its values to its own computed width;
        // otherwise they align to the content width minus the left edge. The y argument is then
        // subtracted, so a content width of 600 with left edge 8 and y 10 gives 582.
        int valueRight;
        if (row.isHighlighted() && getView().getListView().isCompactLayout()) {
            Dimension size = computeSize(row);
            valueRight = size.width;
        } else {
            valueRight = getView().getMainPanel().getContent().getWidth() - getLeftEdge();
        }
        valueRight -= y;

        // The original color is restored at the end so later painting is unaffected.
        Color c = g.getColor();

        Graphics2D g2 = g;
        g2.setColor(AbstractTimeRuler.LABEL_COLOR);
        // The upper text goes on the top line of the cell and the lower text on the bottom line.
        drawRightAlignedText(g2, valueRight, row.getUpperText(), true);
        drawRightAlignedText(g2, valueRight, row.getLowerText(), false);

        // The button is drawn only while recording for this chart is disabled.
        if (hasActionIcon(row)) {
            drawActionButton(g2, valueRight, x, row);
        }

        g.setColor(c);
    }

    @Override
    protected int getTitleHeight() {
        // Title height is half the font height plus 2, so a font height of 14 gives 9; an empty
        // title gives 0.
        if (!titleLabel.getText().isEmpty()) {
            FontMetrics metrics = titleLabel.getFontMetrics(titleLabel.getFont());
            return metrics.getHeight() / 2 + 2;
        }
        return 0;
    }

    protected void paintTitle(TimelineRow row, Graphics2D g, int y, FontMetrics fontMetrics) {
        if (!titleLabel.getText().isEmpty()) {
            Font origFont = g.getFont();
            g.setFont(titleLabel.getFont());
            Color origColor = g.getColor();
            g.setColor(titleLabel.getForeground());
            // The title is drawn at x 0, one line height plus 2 below y, before the base title is
            // painted.
            g.drawString(titleLabel.getText(), 0, y + fontMetrics.getHeight() + 2);
            g.setColor(origColor);
            g.setFont(origFont);
        }
        super.paintTitle(row, g, y, fontMetrics);
    }

    private void drawRightAlignedText(Graphics2D g, int right, String text, boolean first) {
        Font oldFont = g.getFont();
        g.setFont(valueLabel.getFont());
        FontMetrics metrics = g.getFontMetrics();
        // The text ends TEXT_GAP pixels left of right, so right 582 and a text width of 40 give x
        // 538.
        int x = right - metrics.stringWidth(text) - TEXT_GAP;
        int y;
        // The first line's baseline sits just below leading plus ascent; the second line's
        // baseline sits one descent above the cell height.
        if (first) {
            y = metrics.getLeading() + metrics.getAscent() + 1;
        } else {
            y = getView().getCellHeight() - metrics.getDescent() + metrics.getLeading() + 1;
        }
        Color c = g.getColor();
        g.setColor(valueLabel.getForeground());
        g.drawString(text, x, y);
        g.setColor(c);
        g.setFont(oldFont);
    }

    private void drawActionButton(Graphics2D g, int startX, int rowHeight, TimelineRow row) {
        // draw a custom toolbar button
        Icon icon = getActionIcon(row);
        // The button box is the icon size plus INNER_PADDING on each side, with its right side
        // TEXT_GAP left of startX. A 16px icon with startX 582 gives a left of 582-16-8-4 = 554
        // and a width of 24.
        int iconLeft = startX - icon.getIconWidth() - 2 * INNER_PADDING - TEXT_GAP;
        // The box is vertically centred within rowHeight and then raised by the padding.
        int iconTop = (rowHeight - icon.getIconHeight()) / 2 - INNER_PADDING;

        int buttonW = icon.getIconWidth() + 2 * INNER_PADDING;
        int buttonH = icon.getIconHeight() + 2 * INNER_PADDING;

        boolean hovered = row.isActionHovered();
        if (hovered) {
            // fill the rectangle with button selected background
            Color c2 = g.getColor();
            g.setColor(UIManager.getColor("Button.selectedBackground"));
            int focusW = UIManager.getInt("Component.focusWidth");
            // The hover fill is inset by the focus width on every side and rounded with the button
            // arc.
            FlatUIUtils.paintComponentBackground(g, iconLeft + focusW, iconTop + focusW, buttonW - 2 * focusW, buttonH - 2 * focusW, 0, UIManager.getInt("Button.arc"));
            g.setColor(c2);
        }
        TimelineView component = getView();

        FlatButtonBorder border = hovered ? hoverBorder : normalBorder;
        border.paintBorder(component, g, iconLeft, iconTop, buttonW, buttonH);

        boolean recording = component.getSession().getRecordingState().isRecording();
        // While a recording runs, the component is disabled only while the icon is painted and is
        // then enabled again.
        if (recording) {
            component.setEnabled(false);
        }

        icon.paintIcon(component, g, iconLeft + INNER_PADDING, iconTop + INNER_PADDING);

        if (recording) {
            component.setEnabled(true);
        }
    }

    @Override
    public int getRightInset() {
        return 2;
    }

    public Dimension computeSize(TimelineRow row) {
        Dimension size = super.computeSize(row);
        // Width is the larger of the base width and the title width, plus the value column width.
        size.width = Math.max(size.width, titleLabel.getPreferredSize().width);
        size.width += computeColumnWidth(row);
        return size;
    }

    /**
     * True for a probe chart whose probe record action is off and for an allocation chart while
     * alloc recording is off; false for any other chart.
     */
    private boolean hasActionIcon(TimelineRow row) {
        DataFeedChart<?, ?> chart = row.getChart();
        RecordingManager recordingManager = getView().getSession().getRecordingManager();
        if (chart instanceof ProbeTelemetryPanel) {
            return !recordingManager.isRecordingEnabled(ProbeHandler2.getRecordActionId(((ProbeTelemetryPanel) chart).getProbeId()));
        } else if (chart.getModel().getKind().isAllocation()) {
            return !recordingManager.isRecordingEnabled("alloc");
        } else {
            return false;
        }
    }

    /**
     * Probe charts get the probe record icon and allocation charts the memory record icon; other
     * charts fall back to the generic record icon.
     */
    private Icon getActionIcon(TimelineRow row) {
        DataFeedChart<?, ?> chart = row.getChart();
        if (chart instanceof ProbeTelemetryPanel) {
            return ProbeHandler2.recordIcon;
        } else if (chart.getModel().getKind().isAllocation()) {
            return MemoryRecordAction.recordIcon16;
        } else {
            return RecordingManager.recordIcon;
        }
    }

    /**
     * getTitleHeight and paintTitle read the title set here, so they reflect the row configured
     * last.
     */
    protected void configure(TimelineRow row) {
        super.configure(row);
        String title = row.getChart().getModel().getTitle();
        titleLabel.setText(title);
    }

    protected int computeColumnWidth(TimelineRow row) {
        valueLabel.setText(row.getUpperText());
        // Value text width plus padding and gap; with a button, the column is at least inset,
        // icon, padding and gap wide, so a 16px icon gives 5+16+8+4 = 33.
        int valueWidth = valueLabel.getPreferredSize().width + TEXT_PADDING + TEXT_GAP;
        if (hasActionIcon(row)) {
            return Math.max(valueWidth, ICON_INSET + getActionIcon(row).getIconWidth() + 2 * INNER_PADDING + TEXT_GAP);
        }
        return valueWidth;
    }

    protected String getDisplayText(TimelineRow row) {
        String displayText = super.getDisplayText(row);
        // When highlighting is on, a highlighted row's text is wrapped in braces with the selected
        // or highlight style suffix for styled-label rendering.
        if (row.isHighlighted() && getView().getListView().isHighlightEnabled()) {
            return "{" + displayText + ":" + (row.isSelected() ? StyledLabelHyperlink.getSelectedStyle() : StyledLabelHyperlink.getHighlightStyle()) + "}";
        }
        return displayText;
    }

    @Override
    public int getRightEdgeOffset() {
        return 0;
    }

    /**
     * The box runs from the left edge across the content width; vertically, the content height is
     * centred in the row and raised by the title height. All bounds are exclusive.
     */
    public boolean isHit(TimelineRow item, int x, int y) {
        Dimension dimension = getContentSize(item);
        int top = getRowY(item, dimension.height) - getTitleHeight();
        int bottom = top + dimension.height;
        int left = getLeftEdge();
        int right = left + dimension.width;
        return y > top && y < bottom && x > left && x < right;
    }

    /**
     * Centres a box of displayHeight in the row at the item's list index, so a row height of 30,
     * index 2 and height 20 give 60+15-10 = 65.
     */
    private int getRowY(TimelineRow item, int displayHeight) {
        int index = getView().getListView().getListModel().indexOf(item);
        int rowHeight = getView().getRowHeight();
        int rowTop = rowHeight * index;
        int rowHalf = rowHeight / 2;
        int displayHalf = displayHeight / 2;

        return rowTop + rowHalf - displayHalf;
    }

    public void updateHover(TimelineRow item, int x, int y) {
        item.setActionHovered(isOverAction(item, x, y));
    }

    /**
     * The button box ends getRightInset pixels from the content's right edge and is vertically
     * centred in the row. The result is false for a null item or a row without a button.
     */
    private boolean isOverAction(TimelineRow item, int x, int y) {
        if (item != null && hasActionIcon(item)) {
            Icon icon = getActionIcon(item);
            int right = getView().getMainPanel().getContent().getWidth() - getRightInset();
            int left = right - (icon.getIconWidth() + 2 * INNER_PADDING);
            int buttonHeight = icon.getIconHeight() + 2 * INNER_PADDING;
            int top = getRowY(item, buttonHeight);
            int bottom = top + buttonHeight;
            return y > top && y < bottom && x > left && x < right;
        }
        return false;
    }

    @Override
    protected String getDisplayText(NamedItem item) {
        return getDisplayText((TimelineRow) item);
    }

    @Override
    protected void configure(NamedItem item) {
        configure((TimelineRow) item);
    }

    @Override
    public Dimension computeSize(NamedItem item) {
        return computeSize((TimelineRow) item);
    }

    @Override
    protected int computeColumnWidth(NamedItem item) {
        return computeColumnWidth((TimelineRow) item);
    }

    @Override
    protected void paintTitle(NamedItem item, Graphics2D g, int y, FontMetrics fontMetrics) {
        paintTitle((TimelineRow) item, g, y, fontMetrics);
    }

    @Override
    protected void paintContent(NamedItem item, Graphics2D g, int x, int y) {
        paintContent((TimelineRow) item, g, x, y);
    }

    @Override
    public void paintItem(NamedItem item, Graphics2D g, int x, int y) {
        paintItem((TimelineRow) item, g, x, y);
    }

    /**
     * The owning TimelineView serves as both the list component and the ruler host.
     */
    @Override
    public ListComponent getListComponent() {
        return getView();
    }

    @Override
    public RulerHost getRulerHost() {
        return getView();
    }
}
