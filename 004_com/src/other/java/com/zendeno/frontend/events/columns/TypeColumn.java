/*
 * Column that names each MethodInfo2's type by looking it up in the probe's control-object type
 * names, as a string column 150 wide by preference with weight 3.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;

public class TypeColumn extends BaseColumn {
    private ProbeMetaData2 probe;

    public TypeColumn(ProbeMetaData2 probe) {
        super(FrontendMessages.getMessage("type.column"));
        this.probe = probe;
    }

    @Override
    public Object getValue(MethodInfo2 methodInfo) {
        String[] typeNames = probe.getEventMetaData().getControlObjectTypeNames();
        int type = methodInfo.getType();
        // Types outside 0 to length - 1 show "<unknown>" instead of throwing. For example, with
        // three names, type 3 or -1 gives "<unknown>".
        if (type >= 0 && type < typeNames.length) {
            return typeNames[type];
        }
        return "<unknown>";
    }

    @Override
    protected ContentElement getColumnType() {
        return ContentElement.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getWeight() {
        return 3;
    }

}
