/*
 * CPU variant of the comparison action: it supplies the "CPU" label, its icons and a
 * CpuComparisonWizard, and it requires one snapshot.
 */
package com.zendeno.frontend.comparison4;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.wizard.profiling.CpuComparisonWizard;

import javax.swing.Icon;

public class CpuComparisonAction extends ComparisonAction {
    /**
     * Icons load once at class initialization, so they are ready when the superclass constructor
     * asks for them.
     */
    private static final Icon newCpuIcon16 = FrontendUtil.loadImage("new_cpu_comparison_16.png");
    private static final Icon newCpuIcon24 = FrontendUtil.loadImage("new_cpu_comparison_24.png");
    private static final Icon cpuIcon16 = FrontendUtil.loadImage("cpu_16.png");

    public CpuComparisonAction(ComparisonWindow frontend) {
        super(frontend);
    }

    public String getKindName() {
        return "CPU";
    }

    public Icon getSmallIcon() {
        return newCpuIcon16;
    }

    public Icon getLargeIcon() {
        return newCpuIcon24;
    }

    public Icon getIcon() {
        return cpuIcon16;
    }

    protected ComparisonWizard createDialog() {
        // The wizard receives both the frontend and this action.
        return new CpuComparisonWizard(getFrontend(), this);
    }

    protected int getMinSnapshots() {
        // A single snapshot is enough to open this wizard.
        return 1;
    }
}
