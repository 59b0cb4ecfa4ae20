package com.zendeno.integrations.jdeveloper.ide;

import java.util.List;

import oracle.jdeveloper.runner.JStarter;

import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * JStarter that adds the profiling VM options of its run process to the VM options list.
 */
public class ProfilingStarter extends JStarter {
    private ProfilerRunProcess launcher;

    /**
     * @param launcher the profiling-capable run process
     * @param startClass the class to start
     */
    public ProfilingStarter(ProfilerRunProcess launcher, String startClass) {
        // Runs exactly one start class.
        super(launcher, new String[] {
            startClass
        });
        this.launcher = launcher;
    }

    /**
     * Add the profiling options to the VM options created by the standard environment creation.
     */
    protected boolean addJavaVmOption(List optionList) {
        // The JVM options come from the run process at the moment the VM command line is built.
        ZendeNoLocator.splitArguments(optionList, launcher.getJvmOptions());
        return true;
    }
}
