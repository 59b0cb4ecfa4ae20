/*
 * Column that shows a package member by its name, with no escaping or styling, unlike the method
 * and module columns.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.IMCPackage;
import org.openjdk.jmc.common.item.IAccessorKey;

public class PackageColumn extends TypedColumn {

    public PackageColumn(String identifier, IAccessorKey key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    public Class<IMCPackage> getValueType() {
        return IMCPackage.class;
    }

    public String formatPackage(IMCPackage pkg) {
        return pkg.getName();
    }

    @Override
    public String format(Object value) {
        // A value that is not an IMCPackage fails this cast.
        return formatPackage((IMCPackage) value);
    }
}
