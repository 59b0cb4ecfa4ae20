/*
 * Base for actions that add a package colorization to a PackageColorizer. Subclasses only supply
 * the prefix, and perform hands that prefix to the owner. A static helper resolves the selected
 * tree node's method ID through the session's method registry to the name of its class.
 */
package com.zendeno.frontend.packagemenu;

import com.welneria.framework.gui.actions.ActionContext;
import com.welneria.framework.gui.actions.support.ContextAction;
import com.zendeno.core.model.ClassDescriptor2;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.view.profiling.colorization.NodeItem;
import com.zendeno.frontend.view.profiling.colorization.PackageColorizer;

public abstract class PackageAction extends ContextAction<NodeItem> {

    /**
     * Returns the full class name rather than a package. It returns null when there is no
     * selection, the registry does not know the method ID, the class descriptor is missing, or the
     * class is not a regular class.
     */
    public static String findPackageName(ActionContext.Selection<NodeItem> selectedRow, PackageColorizer menuListener) {
        if (selectedRow == null) {
            return null;
        }
        long methodId = selectedRow.item.getNode().getMethodId();
        MethodRef methodRef = ((FrontendSession) menuListener.getProfilingView().getSession()).getMethodRegistry().getMethod(methodId);
        if (methodRef == null) {
            return null;
        }
        ClassDescriptor2 classDescriptor = methodRef.getClassDescriptor();
        if (classDescriptor != null && classDescriptor.isRegularClass()) {
            return classDescriptor.getClassName();
        }
        return null;
    }

    public PackageAction(PackageColorizer packageMenuListener) {
        super(packageMenuListener);
    }

    protected PackageColorizer getOwner() {
        // Uses super.getContext because getContext is overridden to call this method.
        return (PackageColorizer) super.getContext();
    }

    protected abstract String getPackagePrefix();

    @Override
    protected void perform(ActionContext.Selection<NodeItem> selectedRow) {
        // The selection argument is ignored; only the prefix decides what gets colorized.
        getOwner().addPackageColorization(getPackagePrefix());
    }

    @Override
    protected ActionContext getContext() {
        return getOwner();
    }
}
