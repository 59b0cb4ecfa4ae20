/*
 * Renders each execution-site entry of a JList as one reusable panel: a header label with a site
 * icon, a separator beside it, and a nested list below showing the entry's own model through a
 * CallTreeCellRenderer built with this context. Each render call borrows border, opacity and
 * colours from a plain CellRenderer run with an empty value, so the composite row follows normal
 * list selection styling. The last row's selection flag and the owning view are exposed through
 * isSelected and getOwner.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.SwingLafUtils;
import static com.zendeno.frontend.FrontendMessages.message;

import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TypedList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.tree.legend.IconProvider;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public class CallTreeRenderContext extends JPanel implements ListCellRenderer
{
    private StyledLabel headerLabel;
    private CellRenderer rowRenderer;
    private CallTreeView owner;
    private boolean selected;
    private TypedList<Object> listView;

    public CallTreeRenderContext(CallTreeView owner)
    {
        // The false argument makes this JPanel not double buffered.
        super(false);
        this.owner = owner;
        headerLabel = new StyledLabel();
        listView = new TypedList<Object>();
        listView.setCellRenderer(new CallTreeCellRenderer(this));
        rowRenderer = new CellRenderer();
        // Left gap for the nested list is 16 plus the header's icon-text gap, e.g. 16 + 4 = 20
        // when the gap is 4, so nested rows start indented under the header.
        int headerHeight = 16 + headerLabel.getIconTextGap();
        setLayout(new MigLayout("insets 3, wrap", "[grow]", "[][]"));
        add(headerLabel, "split");
        add(createSeparator(), "growx, gapright unrel, wrap");
        add(listView, "growx, gapright unrel, gapbottom 3, gapleft " + headerHeight);
    }

    public CallTreeView getOwner()
    {
        return owner;
    }

    public boolean isSelected()
    {
        return selected;
    }

    private JSeparator createSeparator()
    {
        JSeparator separator = SwingLafUtils.createSeparator();
        separator.setOpaque(false);
        return separator;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The same panel instance serves every row, so this flag always reflects the row rendered
        // most recently.
        selected = isSelected;
        // Throws ClassCastException if the list model holds anything other than
        // ExecutionSiteEntry.
        ExecutionSiteEntry site = (ExecutionSiteEntry) value;

        StyledLabelBuilder.setStyledText(headerLabel, message("execution.site.at.label"));
        headerLabel.setIcon(IconProvider.iconFor(site.getSite().getIconKind()));
        // Called only for its effect on rowRenderer's border, opacity and colours; the returned
        // component is discarded.
        rowRenderer.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        setBorder(rowRenderer.getBorder());
        setOpaque(rowRenderer.isOpaque());
        applyColors(this);
        applyColors(headerLabel);
        applyColors(listView);
        // The nested model is swapped per row, and invalidate makes the layout recompute the row
        // height for the new number of nested rows.
        listView.setModel(site.getModel());
        invalidate();
        return this;
    }

    private void applyColors(JComponent component)
    {
        component.setBackground(rowRenderer.getBackground());
        component.setForeground(rowRenderer.getForeground());
    }
}
