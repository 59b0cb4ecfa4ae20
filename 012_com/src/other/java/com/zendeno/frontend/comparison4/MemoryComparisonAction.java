/*
 * Memory variant of the comparison action: it supplies the "memory" label, its icons and a
 * MemoryComparisonWizard, and it needs at least one snapshot.
 */
package com.zendeno.frontend.comparison4;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.wizard.allocations.MemoryComparisonWizard;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import javax.swing.Icon;

public class MemoryComparisonAction extends ComparisonAction {
    /**
     * Static icons are loaded at class initialization, before the superclass constructor reads
     * them through the getters.
     */
    private static final Icon newMemoryIcon16 = FrontendUtil.loadImage("new_memory_comparison_16.png");
    private static final Icon newMemoryIcon24 = FrontendUtil.loadImage("new_memory_comparison_24.png");
    private static final Icon memoryIcon16 = FrontendUtil.loadImage("memory_16.png");

    public MemoryComparisonAction(ComparisonWindow frontend) {
        super(frontend);
    }

    public String getKindName() {
        return "memory";
    }

    public Icon getSmallIcon() {
        return newMemoryIcon16;
    }

    public Icon getLargeIcon() {
        return newMemoryIcon24;
    }

    public Icon getIcon() {
        return memoryIcon16;
    }

    protected ComparisonWizard createDialog() {
        // The wizard receives both the frontend and this action.
        return new MemoryComparisonWizard(getFrontend(), this);
    }

    protected int getMinSnapshots() {
        // With no snapshots listed, activation shows a warning instead of the wizard.
        return 1;
    }
}
