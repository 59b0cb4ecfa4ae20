/*
 * Column that renders a LabeledIdentifier as its escaped name followed by a space and, when an
 * interface id is present, a styled "(ID interfaceId[implementationId])" suffix.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.util.LabeledIdentifier;

public class LabeledIdentifierColumn extends TypedColumn {

    public LabeledIdentifierColumn(String identifier, IAccessorKey key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    public Class<LabeledIdentifier> getValueType() { return LabeledIdentifier.class; }

    public String formatIdentifier(LabeledIdentifier identifier) {
        StringBuilder sb = new StringBuilder();
        sb.append(StyledLabelUtil.escape(identifier.getName()));
        // The space is appended even when no suffix follows.
        sb.append(" ");
        String id = identifier.getInterfaceId();
        // Null, empty and whitespace-only interface ids all leave out the suffix; for name "Foo",
        // interface id "a" and implementation id "b" the text is "Foo " plus a styled "(ID a[b])".
        if ((id != null) && !id.isBlank()) {
            StyledLabelUtil.appendStyled("(ID " + id + "[" + identifier.getImplementationId() + "])", sb);
        }
        return sb.toString();
    }

    @Override
    protected boolean isStyled() {
        return true;
    }

    @Override
    public String format(Object value) {
        return formatIdentifier((LabeledIdentifier) value);
    }
}
