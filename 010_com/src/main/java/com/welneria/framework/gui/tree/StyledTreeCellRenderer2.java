package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.cell.StyledCellComponent;
import com.welneria.framework.gui.search.HighlightRenderer;
import com.welneria.framework.gui.search.RowSelection;
import com.welneria.framework.gui.search.SearchHighlightTreeRenderer;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A class that renders tree nodes as a label with a check box. It displays styled text, with the ability to highlight certain elements with a different style.
 */
public class StyledTreeCellRenderer2 extends JPanel implements HighlightRenderer, StyledCellComponent, TreeCellRenderer {
    /**
     * The controller supplies the enabled, indeterminate and cascade settings read on every
     * configure call, so one renderer serves one controller.
     */
    private CheckTreeController controller;
    private JCheckBox checkBox;
    private SearchHighlightTreeRenderer styledLabel;
    private Font plainFont;
    private Font boldFont;
    private boolean checkVisible = true;
    private boolean updating;

    /**
     * Components must exist before initExtra runs, and both must finish before layoutComponents
     * adds them to the panel.
     */
    public StyledTreeCellRenderer2(CheckTreeController controller) {
        this.controller = controller;
        initComponents();
        initExtra();
        layoutComponents();
    }

    @Override
    public StyledLabel getStyledLabel() {
        return styledLabel;
    }

    protected CheckTreeController getController() {
        return controller;
    }

    protected JCheckBox getCheckBox() {
        return checkBox;
    }

    protected SearchHighlightTreeRenderer getLabel() {
        return styledLabel;
    }

    /**
     * Even when true, the check box is shown only for nodes that report themselves checkable.
     */
    public void setCheckVisible(boolean visible) {
        this.checkVisible = visible;
    }

    @Override
    public void unhighlight() {
        styledLabel.unhighlight();
    }

    @Override
    public void updateLabel(RowSelection rowSelection, TreePath path) {
        styledLabel.updateLabel(rowSelection, path);
    }

    @Override
    public String[] getLabelTexts() {
        return new String[] {styledLabel.getText()};
    }

    /**
     * Returns this panel, configured to display the specified value.
     * 
     * @param tree the <code>JTree</code>.
     * @param value the value of the cell to be rendered.
     * @param selected <code>true</code> if the cell is selected.
     * @param expanded <code>true</code> if the cell is expanded.
     * @param leaf <code>true</code> if the cell is a leaf node.
     * @param row the row index of the cell being drawn.
     * @param hasFocus true if the cell has focus.
     * @return the component used to draw the cell.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Configuration must come first so the layout below measures the check box visibility and
        // label text of this row.
        configure(tree, value, selected, expanded, leaf, row);
        // lay out the check box and label again; the flag keeps this from running re-entrantly
        if (!updating) {
            updating = true;
            try {
                this.invalidate();
                this.validate();
            } finally {
                updating = false;
            }
        }
        return this;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The check box keeps its preferred width and the label takes the rest; a hidden check box
        // has zero width after layout, so the label then starts at the left edge.
        checkBox.setBounds(0, 0, checkBox.getPreferredSize().width, height);
        styledLabel.setBounds(checkBox.getWidth(), 0, width - checkBox.getWidth(), height);
    }

    /**
     * Configures the hosting renderer components. Derived versions may modify this method to set up other icons and/or visual attributes.
     * 
     * @param tree the JTree.
     * @param value the value associated with the node to be rendered.
     * @param selected flag indicating if node is selected.
     * @param expanded flag indicating if node is expanded.
     * @param leaf flag indicating if node is a leaf
     * @param row The row index of the cell being drawn.
     */
    protected void configure(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
        Icon openIcon, closedIcon, leafIcon;
        if (value instanceof BaseCheckTreeNode) {
            BaseCheckTreeNode node = (BaseCheckTreeNode)value;
            openIcon = toDisabledIcon(node.getOpenIcon());
            closedIcon = toDisabledIcon(node.getClosedIcon());
            leafIcon = toDisabledIcon(node.getLeafIcon());
            // node may have changed bold state
            styledLabel.setFont(node.isBold() ? boldFont : plainFont);
            // A node checked only through an ancestor shows as checked when both indeterminate
            // display and cascading are on.
            boolean checked = node.isChecked() || (controller.isIndeterminateAllowed() && controller.isCascadeChecking() && node.isCheckedByAncestor());
            checkBox.setSelected(checked);
            // Indeterminate is shown only for unchecked nodes, so a checked box never also carries
            // the indeterminate state.
            boolean indeterminate = controller.isIndeterminateAllowed() && !checked && node.isPartiallyChecked();
            checkBox.putClientProperty("JButton.selectedState", indeterminate ? "indeterminate" : null);
            checkBox.setVisible(checkVisible && node.isCheckable());
        } else {
            openIcon = closedIcon = leafIcon = null;
            this.checkBox.setVisible(false);
        }
        
        Object labelValue;
        if (value instanceof DisplayValueProvider) {
            labelValue = ((DisplayValueProvider) value).getDisplayValue();
        } else {
            labelValue = value;
        }
        styledLabel.setOpenIcon(openIcon);
        styledLabel.setClosedIcon(closedIcon);
        styledLabel.setLeafIcon(leafIcon);
        // The selected flag is passed as the focus flag too, so focus follows selection in the
        // label.
        styledLabel.getTreeCellRendererComponent(tree, labelValue, selected, expanded, leaf, row, selected);
        // The check box paints the selection background only on selected rows and stays
        // transparent otherwise.
        checkBox.setOpaque(selected);
        checkBox.setBackground(styledLabel.getBackgroundSelectionColor());
        if (value instanceof DisplayValueProvider) {
            DisplayValueProvider provider = (DisplayValueProvider) value;
            checkBox.setEnabled(controller.isEnabled() && provider.isCheckEnabled() && provider.isNodeEnabled());
            // The label is disabled here but never re-enabled in this method; enabling for later
            // rows relies on the label's own configuration call.
            if (!provider.isNodeEnabled()) {
                styledLabel.setEnabled(false);
            }
        }
    }

    /**
     * Returns the disabled form of the icon when the tree is disabled.
     * 
     * @param icon the icon, may be null
     * @return the icon to show
     */
    private Icon toDisabledIcon(Icon icon) {
        // Icons are left unchanged while the controller is enabled, and a null icon stays null.
        if (icon != null && !controller.isEnabled()) {
            if (icon instanceof ThemedSvgIcon) {
                ThemedSvgIcon themedIcon = (ThemedSvgIcon) icon;
                return themedIcon.getDisabledIcon();
            }
            icon = IconUtil.getDisabledIcon(icon, this);
        }
        return icon;
    }

    /**
     * Returns true if the point is within the bounds of the label component.
     * 
     * @param point the point to test
     * @return true if point is over the label
     */
    public boolean isOverLabel(Point point) {
        return styledLabel.getBounds().contains(point);
    }

    @SuppressWarnings("serial")
    protected void initComponents() {
        // Styled text values replace the label content wholesale; range values render the wrapped
        // value first and then apply their style ranges.
        styledLabel = new SearchHighlightTreeRenderer() {
            @Override
            protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (value instanceof StyledLabelUtil.StyledTextValue) {
                    StyledLabelUtil.StyledTextValue styledText = (StyledLabelUtil.StyledTextValue) value;
                    StyledLabelBuilder.setStyledText(this, styledText.getStyledText());
                } else {
                    if (value instanceof StyledLabelUtil.StyledRangeValue) {
                        StyledLabelUtil.StyledRangeValue rangeValue = (StyledLabelUtil.StyledRangeValue) value;
                        super.customizeStyledLabel(tree, rangeValue.getValue(), selected, expanded, leaf, row, hasFocus);
                        setStyleRanges(rangeValue.getStyleRanges());
                    } else {
                        super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
                    }                    
                }
            }
        };
        checkBox = new JCheckBox();
        // The four-pixel right inset separates the check box from the label icon.
        checkBox.setBorder(GuiUtils.createEmptyBorder(0, 0, 0, 4));
        checkBox.setOpaque(false);
        checkBox.setFocusable(false);
        this.setFocusable(false);
        // Both fonts derive from the check box font, so bold and plain labels share family and
        // size.
        plainFont = checkBox.getFont().deriveFont(Font.PLAIN);
        boldFont = checkBox.getFont().deriveFont(Font.BOLD);
    }

    /**
     * This is an extension point to allow initialization of extra components.
     */
    protected void initExtra() {
    };

    protected void layoutComponents() {
        this.setLayout(new BorderLayout());
        this.setOpaque(false);
        add(checkBox, BorderLayout.BEFORE_LINE_BEGINS);
        add(styledLabel, BorderLayout.CENTER);
    }

    // the icon takes the first 16 pixels of the label
    protected boolean isOverIcon(Point point) {
        // The width of 16 assumes a 16-pixel icon; a point 10 pixels right of the label start is
        // over the icon, one at 20 is not.
        return isOverLabel(point) && point.x - styledLabel.getX() < 16;
    }

    public String getToolTipText(Point point) {
        return null;
    }
}
