/*
 * Renders one execution site in a list as a titled panel: an icon and "Execution site at", a
 * separator, and a nested list of the site's nodes drawn by CallTreeCellRenderer. The same panel
 * instance is reconfigured for every cell. A plain list renderer is run first to get the border
 * and colors for the current selection and focus state, and they are copied onto the panel, title
 * and nested list.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.DefaultListRenderer;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.ItemList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.shared.views.tree.Icons;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ExecutionSiteCellRenderer extends JPanel implements ListCellRenderer {
    private StyledLabel titleLabel;
    private DefaultListRenderer defaultRenderer;
    private ThreadTreeView view;
    /**
     * Selection state of the cell being painted, which the nested CallTreeCellRenderer,
     * constructed with this object, can read through isSelected.
     */
    private boolean selected;
    private ItemList<Object> siteList;

    public ExecutionSiteCellRenderer(ThreadTreeView view) {
        super(false);

        this.view = view;
        titleLabel = new StyledLabel();
        siteList = new ItemList<Object>();
        siteList.setCellRenderer(new CallTreeCellRenderer(this));
        defaultRenderer = new DefaultListRenderer();

        // The nested list is indented by 16 pixels plus the title label's icon-text gap.
        int indent = 16 + titleLabel.getIconTextGap();

        setLayout(new MigLayout("insets 3, wrap", "[grow]", "[][]"));
        add(titleLabel, "split");
        add(createSeparator(), "growx, gapright unrel, wrap");
        add(siteList, "growx, gapright unrel, gapbottom 3, gapleft " + indent);
    }

    public ThreadTreeView getView() {
        return view;
    }

    public boolean isSelected() {
        return selected;
    }

    private JSeparator createSeparator() {
        JSeparator separator = EditorUiUtils.newSeparator();
        separator.setOpaque(false);
        return separator;
    }

    /**
     * value must be a NodeListModel; any other element type fails the cast.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
        selected = isSelected;
        NodeListModel site = (NodeListModel)value;
        StyledLabelBuilder.setStyledText(titleLabel, "Execution site at");
        titleLabel.setIcon(Icons.iconFor(site.getTree().getIconKey()));

        // determine background/foreground
        defaultRenderer.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        setBorder(defaultRenderer.getBorder());
        setOpaque(defaultRenderer.isOpaque());
        applyColors(this);
        applyColors(titleLabel);
        applyColors(siteList);

        // The nested list shows the site's own model, so its contents change from cell to cell.
        siteList.setModel(site.getModel());

        // The nested list's size changes with each site, so the panel is invalidated before being
        // returned for painting.
        invalidate();
        return this;
    }

    private void applyColors(JComponent component) {
        component.setBackground(defaultRenderer.getBackground());
        component.setForeground(defaultRenderer.getForeground());
    }
}
