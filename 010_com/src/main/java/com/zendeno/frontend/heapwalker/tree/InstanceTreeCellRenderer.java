/*
 * Tree-table renderer for top-level object-set nodes: it picks an icon by object kind and supplies
 * each InstanceNode's row values, the heap object followed by its size. When the controller's
 * labels say size is hidden, -1 takes the size's place. adjustKeys swaps the time key for the size
 * key, so the payload columns carry size. The static addLegend helper registers legend entries for
 * the two node icons and for the cutoff node.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.TreeTable2;
import com.zendeno.core.heap.HeapKind;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree.payload.BaseTreeTable;
import com.zendeno.frontend.ui.base.payload.PayloadKeys;
import com.zendeno.frontend.ui.base.payload.legend.LegendBuilder;
import com.zendeno.frontend.ui.base.payload.legend.LegendItem;
import com.zendeno.frontend.views.common.columns.TimeCellRenderer;
import com.zendeno.frontend.views.heapwalker.HeapWalkerStrings;

import java.util.ArrayList;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class InstanceTreeCellRenderer extends BaseTreeTable {
    /**
     * Kept private and reached through iconFor, while classObjectIcon and the cutoff icon are
     * public for use elsewhere.
     */
    private static final ThemedSvgIcon objectIcon = DialogUtil.loadIcon("object.svg");
    public static final ThemedSvgIcon classObjectIcon = DialogUtil.loadIcon("class_object.svg");

    private ObjectSetController controller;

    /**
     * iconText and classObjectText are appended after a double break to the instance and
     * class-object descriptions; the cutoff entry gets no extra text and is added with a limit of
     * 10.
     */
    public static void addLegend(LegendBuilder builder, String iconText, String classObjectText) {
        builder.add(LegendItem.create(objectIcon, HeapWalkerStrings.get("legend.instance.in.object.set"),
                HeapWalkerStrings.get("legend.instance.in.object.set", "This node only occurs at the top-level and represents an instance in the current object set.") + GuiUtils.doubleBreak() + iconText));
        builder.add(LegendItem.create(classObjectIcon, HeapWalkerStrings.get("legend.class.object.in.object.set"),
                HeapWalkerStrings.get("legend.class.object.in.object.set",
                                      "This node only occurs at the top-level and represents an instance of type <tt>java.lang.Class</tt> that is part of the current object set.") +
                        GuiUtils.doubleBreak() + classObjectText));
        builder.add(LegendItem.create(CutoffTreeCellRenderer.cutoffIcon, HeapWalkerStrings.get("legend.cutoff.node"),
                HeapWalkerStrings.get("legend.cutoff.node", "In order to keep the UI responsive, ZendeNo only shows a small number of top-level objects.<p>" +
                        "Clicking on the hyperlink in the node will add more top-level objects. The number of new instances that are added can be configured in the view settings.</p>")).withLimit(10));
    }

    /**
     * Objects of kind CLASS get classObjectIcon; every other kind gets objectIcon.
     */
    public static Icon iconFor(HeapObject object) {
        if (object.getKind() == HeapKind.CLASS) {
            return classObjectIcon;
        } else {
            return objectIcon;
        }
    }

    public InstanceTreeCellRenderer(ObjectSetController controller, TreeTable2 treeTable, TreeCellRenderer delegate) {
        super(treeTable, delegate);
        this.controller = controller;
    }

    protected ObjectSetController getController() {
        return controller;
    }

    @Override
    protected void collectChildren(Object obj, JTree tree, ArrayList<Object> children) {
        // Values that are not InstanceNodes add no row values at all.
        if (obj instanceof InstanceNode) {
            addRowValues(((InstanceNode) obj).getObject(), children);
        }
    }

    /**
     * Position matters: index 0 holds the object and index 1 the size, so -1L keeps the list two
     * entries long when size is hidden.
     */
    protected void addRowValues(HeapObject object, ArrayList<Object> children) {
        children.add(object);
        if (controller.getLabels().isSizeShown()) {
            children.add(object.getSize());
        } else {
            children.add(-1L);
        }
    }

    @Override
    protected Icon iconOf(Object obj) {
        if (obj instanceof InstanceNode) {
            return iconFor(((InstanceNode) obj).getObject());
        }
        // Non-instance nodes get no icon from this renderer.
        return null;
    }

    @Override
    public void adjustKeys(DefaultMutableTreeNode root, Set<Object> keys) {
        super.adjustKeys(root, keys);

        // remove returns true only when the time key was present, so the size key is added only in
        // its place; a set without the time key is left as the superclass produced it.
        if (keys.remove(TimeCellRenderer.TIME_KEY)) {
            keys.add(PayloadKeys.SIZE_KEY);
        }
    }
}
