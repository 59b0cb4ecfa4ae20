/*
 * Column that shows one argument of a MethodInfo2 at a fixed position, with its type and label
 * taken from the ProbeStructure it was given. A text structure makes the column flexible with
 * weight -1, and any other structure gets weight 5.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.views.probes.common.StructureTypes;

public class ArgumentColumn extends BaseColumn {
    private int argumentIndex;
    private ProbeStructure structure;

    public ArgumentColumn(int argumentIndex, ProbeStructure structure) {
        super(structure.getName());
        this.argumentIndex = argumentIndex;
        this.structure = structure;
        setFlexible(structure.isText());
        initColumn();
    }

    @Override
    protected boolean isAggregatable() {
        return false;
    }

    @Override
    public Object getValue(MethodInfo2 methodInfo) {
        Object[] eventArguments = methodInfo.getArguments();
        // Events without arguments yield null; otherwise argumentIndex must lie within the array,
        // or an ArrayIndexOutOfBoundsException is thrown.
        if (eventArguments == null) {
            return null;
        }
        return eventArguments[argumentIndex];
    }

    @Override
    public ContentElement getColumnType() {
        return StructureTypes.getContentElement(structure);
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getWeight() {
        return structure.isText() ? -1 : 5;
    }
}
