/*
 * Column that renders a module as its escaped name and, when a version is present, a space and a
 * styled "(version …)" suffix containing the escaped version.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.IMCModule;
import org.openjdk.jmc.common.item.IAccessorKey;

public class ModuleColumn extends TypedColumn {

    public ModuleColumn(String identifier, IAccessorKey key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    public Class<IMCModule> getValueType() {
        return IMCModule.class;
    }

    public String formatModule(IMCModule module) {
        StringBuilder sb = new StringBuilder();
        sb.append(StyledLabelUtil.escape(module.getName()));
        String version = module.getVersion();
        // Null, empty and whitespace-only versions drop both the space and the suffix, so such a
        // module shows only its name; version "1.2" gives the name plus a styled "(version 1.2)".
        if ((version != null) && !version.isBlank()) {
            sb.append(" ");
            StyledLabelUtil.appendStyled("(version " + StyledLabelUtil.escape(version) + ")", sb);
        }
        return sb.toString();
    }

    @Override
    protected boolean isStyled() {
        return true;
    }

    @Override
    public String format(Object value) {
        return formatModule((IMCModule) value);
    }
}
