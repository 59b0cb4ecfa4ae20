/*
 * Tree cell renderer for profile nodes, reused for every row of a call tree. The root node shows
 * an icon and text chosen by the view settings mode and taken from subclass hooks. Other nodes get
 * a bar icon from ThreadTreeBarModel, their display text and a decorate hook. When such a node has
 * a source name, the renderer is wrapped in a content panel with a suffix label on its east side,
 * and that panel answers tooltip and text requests.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.base.html.HtmlEscaper;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.shared.views.treeview.BaseTreeCellRenderer;
import com.zendeno.frontend.E.A.treeview.TooltipProvider;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.base.widgets.TreeCellSupport;
import com.sylanex.widgets.TreeStateUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class ThreadTreeCellRenderer extends BaseTreeCellRenderer {

    /**
     * Label that holds a suffix string next to its default icon and is marked with the HTML client
     * property.
     */
    public static class SuffixLabel extends JLabel {

        private String suffix;

        public SuffixLabel() {
            super(ButtonIcons.DEFAULT_ICON);
            putClientProperty(HtmlEscaper.HTML_PROPERTY, Boolean.TRUE);
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    protected static final Icon primaryIcon = SessionViewPanel.expectingIcon;
    protected static final Icon secondaryIcon = SessionViewPanel.detachedIcon;

    private AbstractTreeView context;

    /**
     * A single bar icon shared by all non-root rows; setNode points it at the row being painted
     * just before it is installed as the icon.
     */
    private ThreadTreeBarModel sizeRenderer;
    private ContentPanel contentPanel;
    private SuffixLabel suffixLabel;

    public ThreadTreeCellRenderer(AbstractTreeView context) {
        this.context = context;
        sizeRenderer = new ThreadTreeBarModel(context);
        contentPanel = new ContentPanel();
        contentPanel.setOpaque(false);
        suffixLabel = new SuffixLabel();
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The content panel is reused for every row, so components added for an earlier row must
        // be cleared before this one is rendered.
        if (contentPanel.getComponentCount() > 0) {
            contentPanel.removeAll();
        }

        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof ProfileTreeNode) {
            ProfileTreeNode node = (ProfileTreeNode) value;
            // This is an identity comparison, so only a node whose data is the ROOT constant takes
            // this branch.
            if (node.getData() == CallTreeData.ROOT) {
                Icon icon;
                String text;
                if (context.getMainWindow().getViewSettings().isPrimaryMode()) {
                    icon = primaryIcon;
                    text = getPrimaryText();
                } else {
                    icon = secondaryIcon;
                    text = getSecondaryText();
                }
                setIcon(icon);
                setText(text);
            } else {
                sizeRenderer.setNode(node);
                setIcon(sizeRenderer);
                TreeCellSupport.apply(this, toDisplayText(value), node);
                decorate(node);
                // Without a source name the plain renderer is returned. With one, the renderer
                // goes in the center of the content panel and the suffix label in the east.
                String suffix = node.getSourceName();
                if (suffix != null) {
                    suffixLabel.setSuffix(suffix);
                    contentPanel.add(this, BorderLayout.CENTER);
                    contentPanel.add(suffixLabel, BorderLayout.EAST);
                    return contentPanel;
                }
            }
        }

        return this;
    }

    protected String toDisplayText(Object value) {
        return value.toString();
    }

    public class ContentPanel extends JPanel implements TooltipProvider, TreeStateUtil.TextProvider {

        public ContentPanel() {
            super(new BorderLayout());
        }

        @Override
        public String getText() {
            return ThreadTreeCellRenderer.this.getText();
        }

        /**
         * With location.x at 40, a renderer preferred width of 200 and a mouse x of 260, the
         * offset is 220, which exceeds 200, so the suffix is returned; at a mouse x of 240 the
         * result is null.
         */
        @Override
        public String getToolTipText(MouseEvent mouseEvent, Rectangle location) {
            // only the suffix area to the right of the renderer has a tooltip
            if (mouseEvent.getX() - location.x > ThreadTreeCellRenderer.this.getPreferredSize().width) {
                return ThreadTreeCellRenderer.this.suffixLabel.getSuffix();
            }
            return null;
        }
    }

    /**
     * Returns where the node's long text occurs inside the filter string, with a miss (-1) clamped
     * to 0, so a miss and a match at the very start both give 0.
     */
    @Override
    protected int indexOfMatch(TreeNode treeNode, String filter) {
        ProfileTreeNode profileNode = (ProfileTreeNode) treeNode;
        return Math.max(0, filter.indexOf(profileNode.getLongText()));
    }

    protected abstract String getPrimaryText();

    protected abstract String getSecondaryText();

    protected void decorate(ProfileTreeNode node) { }

    protected AbstractTreeView getContext() {
        return context;
    }

    /**
     * Renders the path's last node again, unselected, collapsed, non-leaf, at row 0 and unfocused,
     * to find the component that would be shown. A tooltip comes back only when that component is
     * a TooltipProvider, as the content panel is.
     */
    public String getToolTip(TreePath treePath, Rectangle location, MouseEvent mouseEvent) {
        Component cellRenderer = getTreeCellRendererComponent(context.getTree(), treePath.getLastPathComponent(), false, false, false, 0, false);
        if (cellRenderer instanceof TooltipProvider) {
            return ((TooltipProvider) cellRenderer).getToolTipText(mouseEvent, location);
        } else {
            return null;
        }
    }
}
