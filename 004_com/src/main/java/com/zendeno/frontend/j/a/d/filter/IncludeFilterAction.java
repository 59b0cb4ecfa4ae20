/*
 * Filter action that adds a PROFILED entry for the given class or package name; its label comes
 * from the include message key with the name in bold HTML.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.zendeno.backend.filter.PackageKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

public class IncludeFilterAction extends AbstractFilterAction {
    public IncludeFilterAction(final String name, final CallTreeView view) {
        super(name, view);
    }

    @Override
    protected PackageKind getFilterType() {
        return PackageKind.PROFILED;
    }

    @Override
    protected String getLabel(final String name) {
        return FrontendMessages.getBoldArgumentsHtml("include.0.action", name);
    }
}
