/*
 * Renders every execution-site item of a list with one reused panel: a header label with an icon
 * for the site's node type, a separator, and a nested list showing the item's own model. A
 * DefaultListCellRenderer runs for every cell only so its border, opacity and colors can be
 * copied, which makes the panel match the host list's selection and focus look. The nested list's
 * cell renderer receives this panel, which exposes the context model and the selected flag of the
 * cell being painted.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TypedList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.legend.NodeIcons;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public class SelectionCellRenderer extends JPanel implements ListCellRenderer {
    private StyledLabel label;
    private DefaultListCellRenderer defaultRenderer;
    private CallTreeContext model;
    /**
     * Overwritten on every call to getListCellRendererComponent, so it holds the state of the cell
     * currently being painted.
     */
    private boolean selected;
    private TypedList<Object> list;

    public SelectionCellRenderer(CallTreeContext model) {
        // JPanel(false) creates the panel without double buffering.
        super(false);
        this.model = model;

        label = new StyledLabel();
        list = new TypedList<>();
        list.setCellRenderer(new CallTreeCellRenderer(this));
        defaultRenderer = new DefaultListCellRenderer();

        int gap = 16 + label.getIconTextGap();

        setLayout(new MigLayout("insets 3, wrap", "[grow]", "[][]"));
        add(label, "split");
        add(createSeparator(), "growx, gapright unrel, wrap");
        add(list, "growx, gapright unrel, gapbottom 3, gapleft " + gap);
    }

    public CallTreeContext getModel() {
        return model;
    }

    public boolean isSelected() {
        return selected;
    }

    private JSeparator createSeparator() {
        JSeparator separator = SwingUtils.horizontalSeparator();
        separator.setOpaque(false);
        return separator;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object o, int index, boolean isSelected, boolean cellHasFocus) {

        this.selected = isSelected;

        // Every list value must be an ExecutionSiteItem; any other value fails this cast.
        ExecutionSiteItem item = (ExecutionSiteItem) o;
        // The header text is the same for every item; only the icon changes with the site's type.
        StyledLabelBuilder.setStyledText(label, CommonMessages.getString("execution.site.at.label"));
        label.setIcon(NodeIcons.iconForNodeType(item.getSite().getType()));

        // Called with an empty value only so the look and feel sets its border and colors for this
        // index, selection and focus state.
        defaultRenderer.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        setBorder(defaultRenderer.getBorder());
        setOpaque(defaultRenderer.isOpaque());
        applyColors(this);
        applyColors(label);

        applyColors(this.list);
        // The selection colors equal the normal colors, so rows in the nested list never show
        // their own highlight.
        this.list.setSelectionBackground(defaultRenderer.getBackground());
        this.list.setSelectionForeground(defaultRenderer.getForeground());

        this.list.setModel(item.getModel());


        // The nested model can differ in size from item to item, so the layout is invalidated
        // before the panel is returned.
        invalidate();
        return this;
    }

    private void applyColors(JComponent component) {
        component.setBackground(defaultRenderer.getBackground());
        component.setForeground(defaultRenderer.getForeground());
    }

}
