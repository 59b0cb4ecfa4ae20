/*
 * Table model whose rows are comparison tree nodes: the name is the node's value text, the
 * difference its first range and the base its second range. Before the base filtering runs, each
 * node's text is refreshed. The signature is shown when it is always requested or when another row
 * is a method of the same name in the same class.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.comm.options.AggregationSettings;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.view.model.ComparisonValue;

import java.util.ArrayList;

public abstract class HotSpotTableModel extends BarTableModel {
    private HotSpotViewPanel view;

    protected HotSpotTableModel(HotSpotViewPanel view) {
        super(view);
        this.view = view;
    }

    protected String getNameTitle() {
        return "Hot spot";
    }

    protected String getRowName(Object o) {
        return ((ComparisonTreeNode) o).getValueText();
    }

    protected ComparisonValue getDiffValue(Object o) {
        return ((ComparisonTreeNode) o).getFirstRange();
    }

    protected ComparisonValue getBaseValue(Object o) {
        return ((ComparisonTreeNode) o).getSecondRange();
    }

    protected ArrayList<? extends Object> filter(ArrayList<? extends Object> rows) {
        boolean alwaysShowSignature = view.getRootModel().isAlwaysShowSignature();

        AggregationSettings session = view.getView().getSession();

        // reformat names according to sibling methods, which might
        // require showing signature text, which changes value sizes, which changes max/min
        for (ComparisonTreeNode hotSpot : (ArrayList<ComparisonTreeNode>) rows)
            hotSpot.updateValueText(alwaysShowSignature || hasSiblingSpot(hotSpot, rows), true, session);

        return super.filter(rows);
    }

    /**
     * Matches on declaring class name and method name, so overloads count as siblings. The node
     * itself is skipped, and a node whose method or class cannot be resolved has no sibling.
     */
    private boolean hasSiblingSpot(ComparisonTreeNode hs, ArrayList<? extends Object> spots) {
        MethodRef m1 = hs.getContext().findMethod(hs.getValue());
        if (m1 == null)
            return false;

        ClassInfo c1 = m1.getDeclaringClassInfo();
        if (c1 == null)
            return false;

        for (Object o : spots) {
            ComparisonTreeNode spot = (ComparisonTreeNode) o;
            if (hs == spot)
                continue;

            MethodRef m2 = spot.getContext().findMethod(spot.getValue());
            if (m2 == null)
                continue;

            ClassInfo c2 = m2.getDeclaringClassInfo();
            if (c2 == null)
                continue;

            if (c2.getName().equals(c1.getName()) && m2.getMethodName().equals(m1.getMethodName()))
                return true;
        }
        return false;
    }
}
