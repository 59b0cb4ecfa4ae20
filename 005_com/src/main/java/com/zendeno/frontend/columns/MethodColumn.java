/*
 * Column that renders a method as its escaped declaring type name, a dot, the method name and a
 * styled verbose argument list parsed from the method's formal descriptor.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.IMCMethod;
import org.openjdk.jmc.common.item.IAccessorKey;

public class MethodColumn extends TypedColumn {

    public MethodColumn(String identifier, IAccessorKey key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    public Class<IMCMethod> getValueType() {
        return IMCMethod.class;
    }

    public String formatMethod(IMCMethod method) {
        StringBuilder sb = new StringBuilder();
        sb.append(StyledLabelUtil.escape(method.getType().getFullName()));
        sb.append(".");
        sb.append(method.getMethodName());
        // The argument text is escaped before appendStyled wraps it, so characters in the parsed
        // signature are not read as style markup.
        StyledLabelUtil.appendStyled(StyledLabelUtil.escape(SignatureParser.getVerboseArguments(method.getFormalDescriptor())), sb);
        return sb.toString();
    }

    @Override
    protected boolean isStyled() {
        return true;
    }

    @Override
    public String format(Object value) {
        return formatMethod((IMCMethod) value);
    }
}
