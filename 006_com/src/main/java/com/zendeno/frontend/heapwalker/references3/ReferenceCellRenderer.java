/*
 * Tree cell renderer for the incoming reference tree. It sends TreeNodeBase rows to a
 * CutoffCellRenderer and ObjectView rows to a ValueRenderer. It draws ReferenceNode rows itself as
 * styled text: the reference label, optionally the context's address in grey, and the object label
 * in brackets. One IconRow serves as the leaf, open and closed icon, and each render replaces its
 * icons with those picked for that row. A hierarchy listener adds the delegate renderer to
 * whatever container this renderer is placed in.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.welneria.framework.gui.IconRow;
import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.graph.path.ObjectView;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.tree.objects.CutoffCellRenderer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;

public class ReferenceCellRenderer extends StyledTreeCellRenderer {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final Icon DEFAULT_ICON = FrontendUtil.loadImage("incoming_default_16.png");
    private static final Icon SINGLE_PATH_ICON = FrontendUtil.loadImage("incoming_single_path_16.png");
    private static final Icon EQUIVALENT_ICON = FrontendUtil.loadImage("incoming_equivalent_ancestor_16.png");
    private static final Icon LIST_ICON = FrontendUtil.loadImage("incoming_list_16.png");
    private static final Icon ROOT_ICON = FrontendUtil.loadImage("root_16.png");
    private static final Icon TYPE_ICON = TreeIcons.callClassIcon;

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private HeapWalkerView viewContext;
    private ReferenceViewContext showDetails;
    private IconRow iconSet;
    /**
     * Package-private so that RendererAttachListener can add it to this renderer's parent.
     */
    CutoffCellRenderer defaultRenderer;
    private ValueRenderer objectRenderer;
    /**
     * When true, every reference row gets the list icon instead of the path icons.
     */
    private boolean listMode = false;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ReferenceCellRenderer(HeapWalkerView viewContext, ReferenceViewContext showDetails) {
        this.viewContext = viewContext;
        this.showDetails = showDetails;

        iconSet = new IconRow();
        // The row starts with the default icon until the first row is rendered.
        iconSet.setIcons(new Icon[] {DEFAULT_ICON});

        defaultRenderer = new CutoffCellRenderer();
        objectRenderer = new ValueRenderer(viewContext, showDetails);

        setLeafIcon(iconSet);
        setOpenIcon(iconSet);
        setClosedIcon(iconSet);
        addHierarchyListener(new RendererAttachListener(this));
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Delegated rows skip customizeStyledLabel, so the shared icon row is left as it was.
        if (value instanceof TreeNodeBase) { 
            return defaultRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus); 
        }
        if (value instanceof ObjectView) { 
            return objectRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus); 
        }
    
        return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }

    @Override
    protected void customizeStyledLabel(JTree tree, Object nodeValue, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        List itemList = new ArrayList();

        if (nodeValue instanceof ReferenceNode) {
            ReferenceNode node = (ReferenceNode) nodeValue;

            // The first icon is chosen in this order of priority: list mode, then equivalent
            // ancestor, then single path, then default. For example, a node that is both an
            // equivalent ancestor and a single path shows the equivalent icon.
            if (listMode) {
                itemList.add(LIST_ICON);
            } else {
                if (node.isEquivalentAncestor()) {
                    itemList.add(EQUIVALENT_ICON);
                } else {
                    if (node.isSinglePath()) {
                        itemList.add(SINGLE_PATH_ICON);
                    } else {
                        itemList.add(DEFAULT_ICON);
                    }
                }
            }

            ReferenceEntry ref = node.getReference();
            HeapItemDump context = ref.getContext();

            StringBuilder builder = new StringBuilder();
            builder.append(node.getRefInfo().getText());

            // A second icon marks countable references with the root icon, or class contexts with
            // the type icon. If both hold, countable wins.
            if (ref.isCountable()) {
                itemList.add(ROOT_ICON);
            } else if (context instanceof ClassDump) {
                itemList.add(TYPE_ICON);
            }

            // The address is appended in grey only when there is a context, the reference is not
            // countable and details are switched on. For example, info text next with details off
            // and label cache renders as next [cache].
            if (context != null && !ref.isCountable() && showDetails.showDetails()) {
                builder.append(" {");
                builder.append(viewContext.formatAddress(context, false));
                builder.append(":f:(128,128,128)}");
            }

            if (context != null) {
                String label = viewContext.getObjectLabel(context);

                // The label is escaped before it is placed inside the markup string.
                if (label != null) {
                    builder.append(" [");
                    builder.append(StyledLabelUtil.escape(label));
                    builder.append("]");
                }
            }

            // Old style ranges are cleared before the new markup is applied, because this renderer
            // is reused for every row.
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, builder.toString());
        } else {
            super.customizeStyledLabel(tree, nodeValue, sel, expanded, leaf, row, hasFocus);
        }
        // For rows that are not a ReferenceNode the list is empty, so no icons are shown.
        iconSet.setIcons((Icon[]) itemList.toArray(new Icon[itemList.size()]));
    }
}
