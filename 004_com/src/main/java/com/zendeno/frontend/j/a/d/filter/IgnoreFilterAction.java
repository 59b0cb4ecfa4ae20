/*
 * Filter action that adds an IGNORED entry for the given class or package name; its label comes
 * from the ignore message key with the name in bold HTML.
 */
package com.zendeno.frontend.j.a.d.filter;

import com.zendeno.backend.filter.PackageKind;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

public class IgnoreFilterAction extends AbstractFilterAction {
    public IgnoreFilterAction(final String name, final CallTreeView view) {
        super(name, view);
    }

    @Override
    protected PackageKind getFilterType() {
        return PackageKind.IGNORED;
    }

    @Override
    protected String getLabel(final String name) {
        return FrontendMessages.getBoldArgumentsHtml("ignore.0.action", name);
    }
}
