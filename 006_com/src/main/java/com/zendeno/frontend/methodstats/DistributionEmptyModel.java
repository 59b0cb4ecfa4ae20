/*
 * Placeholder content model for DistributionFrame. It applies while the frame's method table has a
 * selected record, and it then always shows the fixed hint text, with no icon and no renderer.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.IconResources;

import javax.swing.Icon;

class DistributionEmptyModel extends IconResources<FrontendFrame> {
    final DistributionFrame owner;

    DistributionEmptyModel(DistributionFrame owner) {
        this.owner = owner;
    }

    @Override
    public boolean isApplicable(FrontendFrame frontendFrame) {
        return owner.methodTable.getSelectedRecord() != null;
    }

    @Override
    public String formatValue(FrontendFrame frontendFrame, String s) {
        // The incoming string is ignored.
        return "Please select a method above";
    }

    @Override
    public Icon getIcon(FrontendFrame frontendFrame) {
        return null;
    }

    @Override
    public ToolbarAction getRenderer(FrontendFrame frontendFrame) {
        return null;
    }

    @Override
    public IconResources copy() {
        // Returns the same instance rather than a copy, so every holder shares it.
        return this;
    }
}
