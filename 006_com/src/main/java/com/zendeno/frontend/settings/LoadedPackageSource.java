/*
 * Supplies filter candidates from an agent's LoadInfo. Names are its loaded classes, the class
 * limit comes from the PermGen estimate, and excluding is enabled only when the agent reports lazy
 * loading. createClassSource builds one only for an available agent.
 */
package com.zendeno.frontend.settings;

import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.filter.FilterSource;

import java.util.Iterator;

final class LoadedPackageSource implements FilterSource {
    final LoadInfo agent;

    LoadedPackageSource(LoadInfo agent) {
        this.agent = agent;
    }

    @Override
    public Iterator getNames() {
        return agent.getLoadedClasses().iterator();
    }

    @Override
    public String getLabel() {
        return "Packages of loaded classes that can be instrumented";
    }

    @Override
    public long getMaxClasses() {
        return ClassInstrumentationEstimator.getPermGenLimit(agent);
    }

    @Override
    public boolean isExcludeEnabled() {
        return agent.isLazyLoad();
    }
}
