/*
 * Filter action that adds a COMPACT entry for the given class or package name; its label comes
 * from the compact message key with the name in bold HTML.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.zendeno.backend.filter.PackageKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

public class CompactFilterAction extends AbstractFilterAction {
    public CompactFilterAction(final String name, final CallTreeView view) {
        super(name, view);
    }

    @Override
    protected PackageKind getFilterType() {
        return PackageKind.COMPACT;
    }

    @Override
    protected String getLabel(final String name) {
        return FrontendMessages.getBoldArgumentsHtml("compact.0.action", name);
    }
}
