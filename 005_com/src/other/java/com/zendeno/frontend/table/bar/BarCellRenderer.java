/*
 * Table cell renderer that draws a horizontal bar icon beside a formatted number, and can export
 * that bar as images and the number as text. Columns fill the renderer's single BarStats.
 * configureRenderer then sizes the bar from the column width, the measured text width, the
 * value-to-scale ratio and the nesting indent, and BarIcon paints from those shared fields. Rows
 * nested from another ClassStatsView are handed to that view's own BarCellRenderer with an indent.
 * total must be set before setScale or setShowSecondary, because refreshText does nothing while
 * total is 0.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.tree3.RowPath;
import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.image.Exportable;
import com.jidesoft.grid.Row;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.b.grid.ColumnProvider;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.RendererAdapter;
import com.zendeno.frontend.d.b.grid.TableTextUtils;
import com.zendeno.frontend.d.b.grid.TextAppender;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BarCellRenderer extends TableUtils.LabelCellRenderer implements Exportable, TextAppender {
    /**
     * Fixed bar length used only by export; on screen the length comes from the column width.
     */
    private static final int BAR_WIDTH = 150;
    private static final int BAR_HEIGHT = 16;

    private static final Color DARK_RED = SwingUtils.createLightOrDarkColor(new Color(128, 0, 0));
    private static final Color BRIGHT_RED = SwingUtils.createLightOrDarkColor(new Color(255, 51, 0));

    private static final Color DARK_GREEN = SwingUtils.createLightOrDarkColor(new Color(0, 128, 0));
    private static final Color BRIGHT_GREEN = SwingUtils.createLightOrDarkColor(new Color(51, 255, 0));

    private static final int INDENT_STEP = 5;

    public static final Icon SWATCH_ICON = ColorSwatchIcon.createIcon(DARK_RED);

    /**
     * Computed once when the class loads, from a default JTable's row height.
     */
    private static final int ICON_HEIGHT = new JTable().getRowHeight() - 5;

    private ColumnProvider columnSource;

    private StatisticsUnit valueType;
    
    /**
     * Written by configureRenderer for each cell and read by BarIcon when it paints, so the icon
     * always reflects the last configured cell.
     */
    private int barWidth;
    private Color backgroundColor;
    private Color barColor;

    private BarIcon barIcon;
    /**
     * The one BarStats per renderer; AbstractBarColumn.createValue and BarValueModel write into
     * it, and configureRenderer reads it.
     */
    private BarStats values;

    /**
     * Divisor for bar length: a value equal to scale fills the whole bar space.
     */
    private long scale = 1;
    private long secondaryValue;

    private boolean leftAligned = true;
    
    /**
     * Pixel width of sample text measured by refreshText; it is reserved out of the column width
     * so the bar does not cover the number.
     */
    private int textWidth = 0;

    private long total = 0;
    private boolean showPercent = true;
    private boolean showSecondary = false;
    private TableColumn column;
    private JLabel textLabel;
    private ScaleOption scaleOption;
    private int indent;
    private boolean notAvailable;

    public BarCellRenderer(final StatisticsUnit valueType){
        this(null, valueType);
    }

    public BarCellRenderer(ColumnProvider columnSource, final StatisticsUnit valueType) {
        super(JLabel.LEFT, false, true);

        this.columnSource = columnSource;
        this.valueType = valueType;

        barIcon = new BarIcon();
        values = new BarStats();
        textLabel = new DefaultTableCellRenderer();
        setIconTextGap(5);
        setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    @Override public void appendHeaderText(List<String> values, String columnName){
        values.add(columnName + TableTextUtils.formatSuffix(valueType.getSuffix()));
    }

    @Override public void appendCellText(List<String> values, Object data){
        // A BarStats exports only its value; every other object exports its toString.
        values.add(data instanceof BarStats ? String.valueOf(((BarStats)data).getValue()) : data instanceof Integer ? data.toString() : data.toString());
    }

    @Override public void export(PrintWriter output, File baseDir){
        // Writes nothing until configureRenderer has set a background colour and while the stats
        // are visible.
        if(backgroundColor != null && values.isVisible()){
            final String colorFile = ExportUtils.writeColorImage(backgroundColor, baseDir);
            
            final long val = values.getValue();
            // With maximum 20, value 60 and scale 100, filled = round(150 * 20 / 100) = 30 and
            // background = round(150 * 60 / 100) - 30 = 60 pixels.
            final int filled = Math.round((float)BAR_WIDTH * values.getMaximum() / scale);
            final int background = Math.round((float)BAR_WIDTH * val / scale) - filled;
            
            if(filled > 0){
                final String barColorFile = ExportUtils.writeColorImage(getBarColor(), baseDir);
                ExportUtils.writeImage(output, barColorFile, filled, BAR_HEIGHT, false);
            }
            ExportUtils.writeImage(output, colorFile, background, BAR_HEIGHT, true);
        }
    }

    public void setScaleOption(ScaleOption formatter){
        this.scaleOption = formatter;
    }

    public void setShowPercent(boolean showPercent){
        this.showPercent = showPercent;
    }

    public void setLeftAligned(boolean leftAligned){
        this.leftAligned = leftAligned;
        setHorizontalAlignment(leftAligned ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    public boolean getIconSpace(){
        return showSecondary;
    }

    public void setShowSecondary(boolean showSecondary){
        this.showSecondary = showSecondary;
        // The bracketed secondary part changes the text width, so it is measured again.
        refreshText();
    }
    
    public void setColumn(TableColumn column){
        this.column = column;
    }

    public void setScale(long scale, long secondaryValue){
        this.scale = scale;
        this.secondaryValue = secondaryValue;
        
        refreshText();
    }

    public void refreshText(){
        // Returns early while total is 0, leaving textWidth and the icon unchanged.
        if(total == 0){
            return;
        }
        setIcon(null);
        // Formats scale itself on a separate label, so textWidth is the width of the text for a
        // value equal to scale.
        textLabel.setText(formatValue(scale, secondaryValue));
        textWidth = textLabel.getPreferredSize().width;
    }
    
    public void setTotal(long total){
        // Does not call refreshText, so call this before setScale for the text width to be
        // measured.
        this.total = total;
    }

    public StatisticsUnit getValueType(){
        return valueType;
    }

    public void setValueType(StatisticsUnit valueType){
        this.valueType = valueType;
    }

    public long getScale(){
        return scale;
    }

    public long getTotal(){
        return total;
    }
    
    public BarStats getValues(){
        return values;
    }
    
    public Color getBackgroundColor(){
        return backgroundColor;
    }
    
    public Color getBarColor(){
        return barColor;
    }
    
    public boolean isNotAvailable(){
        return notAvailable;
    }
    
    public void setNotAvailable(boolean notAvailable){
        this.notAvailable = notAvailable;
    }
    
    public void collectIcons(Set<Object> iconKeys){
        // Adds the swatch only when the last configured cell drew a bar.
        if(barWidth > 0 && leftAligned){
            iconKeys.add(SWATCH_ICON);
        }
    }

    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
        // A Long value is copied into the shared stats; a BarStats from createValue is already
        // this renderer's own instance.
        if(value instanceof Long){
            values.setValue(((Long)value).longValue());
        }

        // For nested rows, looks up the renderer that the row's own view uses for this column and
        // unwraps a RendererAdapter.
        if(table instanceof TreeDataTable){
            final Row r = ((TreeDataTable)table).getRowAt(row);
            if(r instanceof ExpandableRow2){
                final ExpandableRow2<?> model = (ExpandableRow2<?>)r;
                TableCellRenderer renderer = ((ClassStatsView)model.getModel()).getColumnRenderer(column);
                if(renderer instanceof RendererAdapter){
                    renderer = ((RendererAdapter)renderer).getDelegate();
                }
                // delegate to the renderer configured for the nested row's view, indented by its depth
                if(renderer != this && renderer instanceof BarCellRenderer){
                    final BarCellRenderer otherRenderer = (BarCellRenderer)renderer;
                    // Passes this renderer's column, or the column source's, so the other renderer
                    // sizes its bar against the visible column.
                    otherRenderer.setColumn(this.column != null ? this.column : columnSource.getColumn());
                    // Example: a depth of 2 gives indent 1, an odd level, so the bright colours
                    // and a 5-pixel inset are used.
                    return otherRenderer.configureRenderer(table, value, isSelected, hasFocus, row, column, RowPath.of(model).getDepth() - 1);
                }
            }
        }
        // Top-level rows, and rows whose view uses this same renderer, get no indent.
        return configureRenderer(table, value, isSelected, hasFocus, row, column, 0);
    }

    private Component configureRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column, int indent) {
        final long numberValue = values.getValue();

        // Styled text is switched on exactly when formatValue returns its n/a markup.
        setStyledText(isNotAvailable() && numberValue < 0);
        // The superclass receives the formatted text, not the raw value; null stays null and gets
        // no icon.
        super.getTableCellRendererComponent(table, value == null ? null : formatValue(numberValue, values.secondary), isSelected, hasFocus, row, column);

        if(value != null){
            setIcon(null);

            if(leftAligned && values.isVisible()){
                this.indent = indent;
                final TableColumn col = columnSource != null && columnSource.getColumn() != null ? columnSource.getColumn() : this.column;
                final int indentSpace = indent * INDENT_STEP;
                // Example: column width 300, textWidth 80, gap 5 and indent 1 give barSpace =
                // max(10, 300 - 80 - 10 - 5) = 205; the floor of 10 keeps a small bar in narrow
                // columns.
                final int barSpace = Math.max(10, col.getWidth() - textWidth - 2 * getIconTextGap() - indentSpace);
                // Continuing the example, a value of 50 with scale 100 gives 0.5 * 205 = 102, plus
                // 5 for the indent, so barWidth is 107.
                barWidth = (int)(1.0f * numberValue / scale * barSpace) + indentSpace;
                
                // alternate colors between nesting levels
                if(indent % 2 == 1){
                    backgroundColor = BRIGHT_RED;
                    barColor = BRIGHT_GREEN;
                }
                else {
                    backgroundColor = DARK_RED;
                    barColor = DARK_GREEN;
                }
                // The icon's width is barWidth, so the label lays the text out after the bar.
                setIcon(barIcon);
            }
            else {
                setIcon(null);
            }
        }
        else {
            setIcon(null);
        }

        return this;
    }

    private String formatValue(final long number, long secondary){
        // Returns empty text when no unit is set, as for renderers the columns create with a null
        // unit.
        if(valueType == null){
            return "";
        }

        if(isNotAvailable() && number < 0){
            return "{n/a:f:(128,128,128)}";
        }

        StringBuilder builder = new StringBuilder();
        ValueFormatter.appendValue(builder, number, valueType, scaleOption);
        if(showSecondary){
            builder.append(" [");
            ValueFormatter.appendValue(builder, secondary, valueType, scaleOption);
            builder.append("]");
        }
        
        // The percentage is left out only for COUNT values that are right-aligned.
        if(valueType != StatisticsUnit.COUNT || leftAligned){
            appendPercent(builder, number);
        }
        
        return builder.toString();
    }

    private void appendPercent(StringBuilder builder, long value){
        if(showPercent && total > 0){
            builder.append(" (");
            // Integer division truncates: a value of 2 with a total of 3 shows 66 %.
            builder.append(100 * value / total);
            builder.append(" %)");
        }
    }

    /**
     * Reads the renderer's fields at paint time rather than holding its own copy.
     */
    private class BarIcon implements Icon {
        @Override public int getIconWidth(){
            return barWidth;
        }

        @Override public int getIconHeight(){
            return ICON_HEIGHT;
        }

        @Override public void paintIcon(Component component, Graphics graphics, int dx, int dy){
            // barWidth already includes the indent space, so the background starts after the inset
            // and covers only the value's length.
            final int indentSpace = indent * INDENT_STEP;
            dx += indentSpace;
            
            final Graphics2D g = (Graphics2D)graphics;
            g.setColor(backgroundColor);
            g.fillRect(dx, dy, getIconWidth() - indentSpace, getIconHeight());

            final long max = values.getMaximum();
            final long number = values.getValue();

            // overlay the share of the maximum value on the background bar
            if(max > 0){
                // The overlay length is max / number of barWidth, capped at barWidth: max 30,
                // number 60 and barWidth 100 give 50. With number 0 the float division gives
                // infinity, so the cap applies.
                final int maxWidth = Math.min(barWidth, (int)(1.0f * max / number * barWidth));
                if(maxWidth > 0){
                    g.setColor(barColor);
                    g.fillRect(dx, dy, maxWidth, getIconHeight());
                }
            }
        }
    }
    
    /**
     * Mutable holder for one cell's bar numbers; the private constructor lets only BarCellRenderer
     * create it.
     */
    public static class BarStats {
        private long value = 0;
        private long maximum = 0;
        /**
         * Shown in brackets after the value when showSecondary is on.
         */
        private long secondary = 0;
        private boolean visible = true;
        
        private BarStats(){
            super();
        }

        public long getValue(){
            return value;
        }

        public void setValue(long value){
            this.value = value;
        }

        public long getMaximum(){
            return maximum;
        }

        public void setMaximum(long maximum){
            this.maximum = maximum;
        }
        
        public long getSecondary(){
            return secondary;
        }
        
        public void setSecondary(long secondary){
            this.secondary = secondary;
        }

        public boolean isVisible(){
            return visible;
        }

        public void setVisible(boolean visible){
            this.visible = visible;
        }
        
        @Override public String toString(){
            return String.valueOf(value);
        }
    }
}
